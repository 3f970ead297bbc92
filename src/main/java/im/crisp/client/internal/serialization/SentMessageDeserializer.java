/*
 * Parses message:sent events by reusing MessageDeserializer's field parsing and building a
 * MessageSentEvent from the result. The constructor sets the eventName used in the base class's
 * error logs.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageSender;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

/**
 * Custom deserializer for {@link MessageSentEvent}.
 */
public final class SentMessageDeserializer
        extends MessageDeserializer<MessageSentEvent> {

    public SentMessageDeserializer() {
        // The base class assigns no label itself, so without this line its logs would print null
        // as the prefix.
        super.eventName = "message:sent";
    }

    @Override
    protected MessageSentEvent createMessage(@NonNull MessageContent content,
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
        // isRemoved and isAutomated are both dropped; MessageSentEvent gets the other ten values
        // in the same order as the base signature.
        return new MessageSentEvent(content, fingerprint, from, isFromMe, origin,
                linkPreviews, timestamp, type, isRead, user);
    }
}
