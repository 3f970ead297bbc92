/*
 * Parses message:received events by reusing the field parsing in MessageDeserializer and supplying
 * only the construction of a MessageReceivedEvent. The constructor sets the eventName that
 * prefixes the base class's error logs.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageSender;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

/**
 * Custom deserializer for {@link MessageReceivedEvent}.
 */
public final class ReceivedMessageDeserializer
        extends MessageDeserializer<MessageReceivedEvent> {

    /**
     * Must run before any deserialize call, since the base class puts eventName into both of its
     * error messages.
     */
    public ReceivedMessageDeserializer() {
        super.eventName = "message:received";
    }

    @Override
    protected MessageReceivedEvent createMessage(@NonNull MessageContent content,
                                                 long fingerprint,
                                                 @NonNull MessageSender from,
                                                 boolean isFromMe,
                                                 @NonNull MessageOrigin origin,
                                                 @Nullable List<MessagePreview> linkPreviews,
                                                 @NonNull Date timestamp,
                                                 @NonNull MessageType type,
                                                 boolean isRead,
                                                 @Nullable Participant user,
                                                 boolean isRemoved,
                                                 boolean isAutomated) {
        // isRemoved is accepted to match the base signature but is not passed to
        // MessageReceivedEvent; isAutomated is passed, placed after user.
        return new MessageReceivedEvent(content, fingerprint, from, isFromMe, origin,
                linkPreviews, timestamp, type, isRead, user, isAutomated);
    }
}
