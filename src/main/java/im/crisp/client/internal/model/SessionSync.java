/*
 * Holds the catch-up data read from JSON: the typing state and the pending messages. refresh drops
 * a typing state that has expired, after which getState returns a stop event in its place. reset
 * clears both fields, so the same object then reads as empty.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.ComposeEvent;

import java.util.List;

/**
 * What happened while the user was away ("sync" of 'session:joined'): the operator's typing
 * state and the messages not yet in the storage, {state: {type, timestamp}, messages: [...]}.
 */
public final class SessionSync {

    // Fields

    @Nullable
    @SerializedName("state")
    private ComposeEvent state;

    @Nullable
    @SerializedName("messages")
    private List<ChatMessage> messages;

    // Methods

    /**
     * Drops a typing state that has expired.
     */
    public void refresh() {
        // Only an expired state is dropped; a live one stays, so getState still returns it.
        if (state != null && state.isExpired()) {
            state = null;
        }
    }

    @NonNull
    public List<ChatMessage> getPendingMessages() {
        // Uses SessionStorage's filter: nulls are removed, and a missing list gives an empty one.
        return SessionStorage.withoutNulls(messages);
    }

    /**
     * The typing state; a stop when there is none.
     */
    @NonNull
    public ComposeEvent getState() {
        // A new stop event is built on each call while no state is held.
        return state != null ? state : ComposeEvent.createStop();
    }

    public void reset() {
        state = null;
        messages = null;
    }
}
