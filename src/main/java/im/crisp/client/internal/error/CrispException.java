/*
 * Base error type whose subclasses differ mainly in the prefix getLocalizedMessage puts before the
 * message; the constants are message strings for common failures.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Extends Throwable, not Exception, so a catch (Exception e) block does not catch it; it is still
 * checked and must be declared or caught.
 */
public class CrispException extends Throwable {

    public static final String SOCKET_DISABLED = "Socket disabled";
    public static final String NO_SESSION = "no_session";
    public static final String SETTINGS_NOT_SAVED = "Settings not saved";

    public CrispException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CrispException(final String message) {
        super(message);
    }

    public CrispException(final Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Generic Error) " + getMessage();
    }
}
