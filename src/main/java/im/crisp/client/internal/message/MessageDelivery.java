/*
 * Immutable pair of a message fingerprint and one of three delivery states, both fixed in the
 * constructor and read through the getters.
 */
package im.crisp.client.internal.message;

import androidx.annotation.NonNull;

/**
 * A delivery state of the message with this fingerprint, handed to the listeners by
 * EventBus.sendMessageDelivery.
 */
public final class MessageDelivery {

    // Fields

    private final long fingerprint;

    @NonNull
    private final State state;

    // Constructor

    public MessageDelivery(long fingerprint, @NonNull State state) {
        this.fingerprint = fingerprint;
        this.state = state;
    }

    // Methods

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public State getState() {
        return state;
    }

    // Classes

    public enum State {
        /**
         * Declaration order gives the ordinals 0, 1 and 2, which matters to any code that compares
         * or stores ordinals.
         */
        DELIVERING,
        DELIVERED,
        FAILED
    }
}
