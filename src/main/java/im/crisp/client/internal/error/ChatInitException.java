/*
 * Signals that starting the chat failed, always with the message "Error starting chat". It carries
 * the Runnable a handler can run to try again.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class ChatInitException extends CrispException {

    private static final String START_ERROR_MESSAGE = "Error starting chat";

    @NonNull private final Runnable retryAction;

    public ChatInitException(final Throwable cause, @NonNull final Runnable pRetryAction) {
        super(START_ERROR_MESSAGE, cause);
        retryAction = pRetryAction;
    }

    public ChatInitException(@NonNull final Runnable pRetryAction) {
        super(START_ERROR_MESSAGE);
        retryAction = pRetryAction;
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        // Yields "(Initialization Error) Error starting chat".
        return "(Initialization Error) " + getMessage();
    }

    @NonNull
    public Runnable getRetryAction() {
        return retryAction;
    }
}
