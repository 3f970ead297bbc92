/*
 * CrispException subtype for server-side errors, built from a message such as INVALID_SESSION, a
 * numeric code or a cause; getLocalizedMessage prefixes "(Server Error) ".
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class ServerException extends CrispException {

    public static final String INVALID_SESSION = "invalid_session";
    public static final String DECODING_IMAGE = "decoding_image";

    public ServerException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ServerException(final String message) {
        super(message);
    }

    public ServerException(final int errorCode) {
        // A code of 401 gives the message "401".
        super(String.valueOf(errorCode));
    }

    public ServerException(final Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}
