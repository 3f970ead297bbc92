/*
 * Event for a chat message that arrived, named "message:received". It keeps all message data in
 * BaseMessageEvent and can be built from an existing ChatMessage, including its hidden flag.
 * Converting with fromChatMessage and back with toChatMessage therefore carries isHidden across,
 * unlike the sent-message event.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

public final class MessageReceivedEvent extends BaseMessageEvent {

    // Event

    public static final String EVENT_NAME = "message:received";

    public MessageReceivedEvent(
            @NonNull MessageContent content,
            long fingerprint,
            @NonNull ChatMessage.MessageSender from,
            boolean isMe,
            @NonNull ChatMessage.MessageOrigin origin,
            @Nullable List<MessagePreview> preview,
            @NonNull Date timestamp,
            @NonNull ChatMessage.MessageType type,
            boolean read,
            @Nullable Participant user,
            boolean isHidden
    ) {
        // Uses the eleven-argument base constructor, so the caller's isHidden is kept instead of
        // being forced to false.
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, isHidden);

        // Set after super because the base constructors do not assign eventName.
        this.eventName = MessageReceivedEvent.EVENT_NAME;
    }

    /**
     * Copies each ChatMessage getter into the matching constructor argument; the order must match
     * the constructor's parameter order.
     */
    public static MessageReceivedEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        return new MessageReceivedEvent(
                chatMessage.getContent(),
                chatMessage.getFingerprint(),
                chatMessage.getFrom(),
                chatMessage.isMe(),
                chatMessage.getOrigin(),
                chatMessage.getPreview(),
                chatMessage.getTimestamp(),
                chatMessage.getType(),
                chatMessage.isRead(),
                chatMessage.getUser(),
                chatMessage.isHidden()
        );
    }

}
