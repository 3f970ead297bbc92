/*
 * CrispException subtype for SDK setup errors, such as an invalid website ID or use before
 * configuration; getLocalizedMessage prefixes "(SDK Error) ".
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class SdkException extends CrispException {

    public static final String INVALID_WEBSITE_ID = "Invalid WebsiteID";
    /**
     * Full readable text that names the call which must come first.
     */
    public static final String NOT_CONFIGURED = "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!";

    public SdkException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SdkException(final String message) {
        super(message);
    }

    public SdkException(final Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(SDK Error) " + getMessage();
    }
}
