/*
 * CrispException subtype for e-mail format errors, built from a message such as
 * INVALID_EMAIL_FORMAT, a numeric code or a cause.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class EmailFormatException extends CrispException {

    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";

    public EmailFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public EmailFormatException(final String message) {
        super(message);
    }

    public EmailFormatException(final int errorCode) {
        // The code becomes the message text, so 400 gives "400".
        super(String.valueOf(errorCode));
    }

    public EmailFormatException(final Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        // Uses the same "(Server Error) " prefix as ServerException.
        return "(Server Error) " + getMessage();
    }
}
