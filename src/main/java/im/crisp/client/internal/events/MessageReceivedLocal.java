/*
 * Mirrors a ChatMessage into a "message:received:local" socket event. The event carries the shared
 * chat message fields plus the participant under "user". Callers go through fromMessage, which
 * reads each field from the message getters and passes it to the private constructor. That
 * constructor flattens the origin and sets the event name after super returns.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;

import java.util.Date;

public final class MessageReceivedLocal extends ChatMessageEvent {

    public static final String EVENT = "message:received:local";
    /**
     * This key is public so other code can use the same JSON key as the annotation below.
     */
    public static final String USER_KEY = "user";

    @SerializedName(value = USER_KEY)
    private final @Nullable Participant user;

    /**
     * user is the participant written under "user" and may be null. The origin object is
     * flattened to its string value.
     */
    private MessageReceivedLocal(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, @NonNull ChatMessage.MessageOrigin origin, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, @Nullable Participant user) {
        super(content, fingerprint, from, origin.getValue(), timestamp, type);
        this.user = user;
        this.eventName = EVENT;
    }

    public static MessageReceivedLocal fromMessage(@NonNull ChatMessage message) {
        return new MessageReceivedLocal(message.getContent(), message.getFingerprint(), message.getFrom(), message.getOrigin(), message.getTimestamp(), message.getType(), message.getUser());
    }
}
