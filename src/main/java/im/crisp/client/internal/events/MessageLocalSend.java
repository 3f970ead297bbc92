/*
 * Outgoing "message:send:local" event built from an existing ChatMessage. fromMessage copies its
 * content, fingerprint, sender, origin, timestamp and type into the shared ChatMessageEvent
 * fields, and its user into the extra optional user field.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;

import java.util.Date;

/**
 * A message generated on this device (Crisp.showMessage), shown in the chat and reported so the
 * conversation keeps it.
 */
public final class MessageLocalSend extends ChatMessageEvent {

    public static final String EVENT = "message:send:local";
    /**
     * Public so other code can use the same key that names the user field in the JSON.
     */
    public static final String USER_KEY = "user";

    @SerializedName(value = USER_KEY)
    private final @Nullable Participant user;

    private MessageLocalSend(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, @NonNull ChatMessage.MessageOrigin origin, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, @Nullable Participant user) {
        // The parent receives the origin's string value rather than the MessageOrigin object.
        super(content, fingerprint, from, origin.getValue(), timestamp, type);
        this.user = user;
        this.eventName = EVENT;
    }

    public static MessageLocalSend fromMessage(@NonNull ChatMessage message) {
        // The only way to build one, since the constructor is private.
        return new MessageLocalSend(message.getContent(), message.getFingerprint(), message.getFrom(), message.getOrigin(), message.getTimestamp(), message.getType(), message.getUser());
    }
}
