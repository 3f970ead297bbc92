/*
 * Static holder of one shared OkHttpClient whose request logging goes through Crisp.log at INFO.
 * It also looks up the configured website id, throwing when the SDK has none stored.
 */
package im.crisp.client.internal.http;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.error.SdkException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The HTTP client of the SDK's requests, and the website they are made for.
 */
public final class NetworkClient {

    private static final String LOG_TAG = "CrispHTTP";

    // Fields

    private static OkHttpClient client;

    /**
     * One interceptor for the whole process; the built client keeps a reference to this same
     * object.
     */
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
            message -> Crisp.log(Logger.Level.INFO, LOG_TAG, message)
    );

    // Methods

    /**
     * Built once; the logging follows the log level in force at each call.
     */
    @NonNull
    public static OkHttpClient getClient() {
        // Done before the null check because the client holds this interceptor, so changing its
        // level here also changes logging on the client already built.
        loggingInterceptor.setLevel(Crisp.getLogLevel().toHttpLevel());
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .build();
        }
        return client;
    }

    @NonNull
    public static String getWebsiteId() throws SdkException {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final String websiteId = storage != null ? storage.getWebsiteId() : null;
        // Thrown both when ChatDatabase has no instance yet and when it has no website id.
        if (websiteId == null) {
            throw new SdkException(SdkException.NOT_CONFIGURED);
        }
        return websiteId;
    }
}
