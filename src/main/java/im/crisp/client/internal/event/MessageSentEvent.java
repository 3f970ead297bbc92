/*
 * Event for a chat message sent by this client, named "message:sent". It stores the message
 * through BaseMessageEvent's ten-argument constructor, so its isHidden is always false and
 * toChatMessage never yields a hidden message.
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

public final class MessageSentEvent extends BaseMessageEvent {

    // Event

    public static final String EVENT_NAME = "message:sent";

    public MessageSentEvent(
            @NonNull MessageContent content,
            long fingerprint,
            @NonNull ChatMessage.MessageSender from,
            boolean isMe,
            @NonNull ChatMessage.MessageOrigin origin,
            @Nullable List<MessagePreview> preview,
            @NonNull Date timestamp,
            @NonNull ChatMessage.MessageType type,
            boolean read,
            @Nullable Participant user
    ) {
        // The ten-argument base constructor fixes isHidden to false.
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user);

        this.eventName = MessageSentEvent.EVENT_NAME;
    }

    /**
     * Does not read chatMessage.isHidden, so a hidden ChatMessage converted here and back through
     * toChatMessage comes out not hidden.
     */
    public static MessageSentEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        return new MessageSentEvent(
                chatMessage.getContent(),
                chatMessage.getFingerprint(),
                chatMessage.getFrom(),
                chatMessage.isMe(),
                chatMessage.getOrigin(),
                chatMessage.getPreview(),
                chatMessage.getTimestamp(),
                chatMessage.getType(),
                chatMessage.isRead(),
                chatMessage.getUser()
        );
    }

}
