/*
 * Holds the stored session read from JSON. getSession creates an empty SessionState on its first
 * call when none arrived and keeps it, so later calls and applyAction work on that same object.
 * getMessages builds a new list without nulls on each call, using the package-level withoutNulls,
 * which SessionSync also uses.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.support.ConversationEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The session as the server stored it ("storage" of 'session:joined'): the state and the
 * messages that StorageSyncUpdate sends, {session: {...}, messages: [...]}.
 */
public final class SessionStorage {

    // Fields

    @Nullable
    @SerializedName("session")
    private SessionState session;

    // A message that could not be read is held as null, and left out by getMessages
    @Nullable
    @SerializedName("messages")
    private List<ChatMessage> messages;

    // Methods

    /**
     * A storage without state (a new session) starts with an empty one.
     */
    @NonNull
    public SessionState getSession() {
        if (session == null) {
            // The new state is kept in the field, so changes made through the returned object,
            // such as the operator set by applyAction, last.
            session = new SessionState();
        }
        return session;
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        // A new list on each call, so changing it leaves the stored messages as they were.
        return withoutNulls(messages);
    }

    /**
     * The operator the action leaves with the conversation becomes the session's operator.
     */
    public void applyAction(@NonNull ConversationEvent.ConversationAction action, @Nullable Operator operator) {
        // Without an operator the session is left as it was.
        if (operator != null) {
            getSession().setOperator(Participant.fromOperator(operator));
        }
    }

    @NonNull
    static List<ChatMessage> withoutNulls(@Nullable List<ChatMessage> list) {
        // Example: [a, null, b] gives [a, b], and a null list gives an empty list, never null.
        final List<ChatMessage> result = new ArrayList<>();
        if (list != null) {
            for (ChatMessage message : list) {
                if (message != null) {
                    result.add(message);
                }
            }
        }
        return result;
    }
}
