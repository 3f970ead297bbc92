/*
 * CrispException subtype for parsing failures, with EMPTY_RESPONSE as a ready message;
 * getLocalizedMessage prefixes "(Parser Error) ".
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class ParserException extends CrispException {

    public static final String EMPTY_RESPONSE = "Empty response";

    public ParserException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ParserException(final String message) {
        super(message);
    }

    public ParserException(final Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Parser Error) " + getMessage();
    }
}
