package im.crisp.client.internal.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.error.ParserException;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.http.NetworkClient;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.support.ClientUtils;

import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Handles fetching and loading of website settings from the Crisp REST API.
 * This class manages two-step loading process:
 * 1. Loading prelude to get socket URL
 * 2. Loading settings and attaching the website ID and socket URL to them
 */
public final class SettingsLoader {

    /**
     * Tag for debugging and logging purposes
     */
    private static final String LOG_TAG = "CrispSettingsREST";

    /**
     * Base URL for the Crisp settings API endpoint
     */
    private static final String SETTINGS_URL = "https://settings.crisp.chat/client/website/";

    /**
     * Application meta-data that replaces SETTINGS_URL (for example a server on this machine)
     */
    static final String SETTINGS_URL_META_DATA = "im.crisp.client.SETTINGS_URL";

    /**
     * Cached instance of the SettingsService to avoid creating multiple instances
     */
    private static SettingsService cachedService;

    /**
     * Base URL the cached service was built with
     */
    private static String cachedServiceUrl;

    /**
     * The base URL: the app's SETTINGS_URL_META_DATA meta-data when it declares one, else
     * SETTINGS_URL.
     */
    @NonNull
    private static String getSettingsUrl() {
        final Context context = Crisp.getAppContext();
        if (context != null) {
            try {
                final Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData;
                final String url = metaData != null ? metaData.getString(SETTINGS_URL_META_DATA) : null;
                if (url != null) {
                    return url;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return SETTINGS_URL;
    }

    /**
     * Creates or returns existing SettingsService instance that handles HTTP API calls.
     * Configures Retrofit with the base URL, network client, and Gson
     *
     * @return SettingsService instance for making API calls
     */
    private static SettingsService getService() {
        // Built lazily on first use and reused for every later request to the same base URL.
        // Retrofit requires the base URL to end with a slash, as SETTINGS_URL does.
        final String settingsUrl = getSettingsUrl();
        if (cachedService == null || !settingsUrl.equals(cachedServiceUrl)) {
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(settingsUrl)
                    .client(NetworkClient.getClient())
                    .addConverterFactory(GsonConverterFactory.create(
                            GsonProvider.getGson()
                    ))
                    .build();
            cachedService = retrofit.create(SettingsService.class);
            cachedServiceUrl = settingsUrl;
        }
        return cachedService;
    }

    /**
     * Initiates the settings loading process by first fetching the prelude.
     * The callback receives the loaded settings or error information.
     *
     * @param callback Callback to handle the loaded settings or error
     */
    public static void loadSettings(@NonNull SettingsCallback callback) {
        // getWebsiteId can throw before any request is made. That error goes to the same failure
        // callback, so callers have a single error path.
        try {
            loadPrelude(NetworkClient.getWebsiteId(), callback);
        } catch (SdkException sdkException) {
            callback.onSettingsFailed(sdkException);
        }
    }

    /**
     * First step of settings loading - fetches the prelude to obtain the socket URL.
     *
     * @param websiteId ID of the website to load settings for
     * @param callback  Callback to handle the prelude response or error
     */
    private static void loadPrelude(
            final String websiteId,
            final SettingsCallback callback
    ) {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Loading prelude.");
        final SettingsService service = getService();
        // Without a callback executor, Retrofit on Android delivers these callbacks on the main
        // thread. The second request is enqueued from there, and the caller's callback runs there
        // too.
        service.getPrelude(websiteId, ClientUtils.timestamp()).enqueue(
                new Callback<PreludeResponse>() {
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<PreludeResponse> call,
                            Response<PreludeResponse> response
                    ) {
                        if (response.isSuccessful()) {
                            PreludeResponse payload;
                            URL socketUrl;
                            // A 2xx response with no body or no socket URL is treated like an
                            // error status. Both end in the same "Socket disabled" failure, and
                            // settings are never requested.
                            if ((payload = response.body()) == null ||
                                    (socketUrl = payload.getSocketUrl()) == null) {
                                callback.onSettingsFailed(new CrispException("Socket disabled"));
                                return;
                            }
                            // The timestamp from the prelude body, not the local one sent with the
                            // prelude, is passed on to the settings request.
                            loadSettings(
                                    websiteId,
                                    payload.getTimestamp(),
                                    socketUrl,
                                    callback
                            );
                        } else {
                            callback.onSettingsFailed(new CrispException("Socket disabled"));
                        }
                    }

                    @EverythingIsNonNull
                    public void onFailure(Call<PreludeResponse> call, Throwable t) {
                        // Transport failures, including a body the Gson converter cannot parse,
                        // arrive here as ServerException. Bad responses get CrispException
                        // instead.
                        callback.onSettingsFailed(new ServerException(t));
                    }
                }
        );
    }

    /**
     * Second step of settings loading - fetches the website settings.
     *
     * @param websiteId ID of the website to load settings for
     * @param timestamp Timestamp from the prelude response
     * @param socketUrl Socket URL obtained from the prelude
     * @param callback  Callback to handle the final settings response or error
     */
    private static void loadSettings(
            final String websiteId,
            final long timestamp,
            @NonNull final URL socketUrl,
            final SettingsCallback callback
    ) {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Loading settings.");
        final SettingsService service = getService();
        service.getSettings(websiteId, timestamp).enqueue(
                new Callback<SettingsEvent>() {
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<SettingsEvent> call,
                            Response<SettingsEvent> response
                    ) {
                        if (response.isSuccessful()) {
                            SettingsEvent payload;
                            // An empty body and a non-2xx status both end as ParserException
                            // "Empty response".
                            if ((payload = response.body()) == null) {
                                callback.onSettingsFailed(new ParserException("Empty response"));
                                return;
                            }

                            // Add required data to payload
                            payload.setWebsiteId(websiteId);
                            payload.setSocketUrl(socketUrl);

                            payload.normalizeBlockedLocales();

                            // The website ID and prelude socket URL are not read from the settings
                            // body. They are attached and the blocked locales normalized before this
                            // call, so the listener never sees the raw body.
                            callback.onSettingsLoaded(payload);
                        } else {
                            callback.onSettingsFailed(new ParserException("Empty response"));
                        }
                    }

                    @EverythingIsNonNull
                    public void onFailure(Call<SettingsEvent> call, Throwable t) {
                        // Both steps map transport failures to ServerException the same way, so
                        // the listener cannot tell which step failed.
                        callback.onSettingsFailed(new ServerException(t));
                    }
                }
        );
    }

    /**
     * Interface defining callbacks for settings loading process.
     * Implementations handle successful loading or failure scenarios.
     */
    public interface SettingsCallback {
        /**
         * Called when settings are successfully loaded.
         *
         * @param settings SettingsEvent containing all website configurations
         */
        void onSettingsLoaded(SettingsEvent settings);

        /**
         * Called when settings loading fails.
         *
         * @param error Throwable containing error information
         */
        void onSettingsFailed(Throwable error);
    }

}
