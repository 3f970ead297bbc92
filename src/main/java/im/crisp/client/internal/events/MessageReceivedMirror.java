/*
 * Turns a ChatMessage into a "message:received:mirror" event through fromMessage. It reuses the
 * shared chat message fields but drops the message's own origin.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;

public final class MessageReceivedMirror extends ChatMessageEvent {

    public static final String EVENT = "message:received:mirror";

    private MessageReceivedMirror(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type) {
        // Every mirror event carries this fixed origin string, whatever origin the source message
        // had.
        super(content, fingerprint, from, "urn:crisp.im:triggers:0", timestamp, type);
        this.eventName = EVENT;
    }

    public static MessageReceivedMirror fromMessage(@NonNull ChatMessage message) {
        return new MessageReceivedMirror(message.getContent(), message.getFingerprint(), message.getFrom(), message.getTimestamp(), message.getType());
    }
}
