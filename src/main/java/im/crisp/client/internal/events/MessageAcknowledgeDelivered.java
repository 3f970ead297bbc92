/*
 * Builds the socket event that reports one chat message as delivered. The message is identified by
 * its fingerprint, and the origin is set to the string value of the chat origin type.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Collections;
import java.util.List;

public final class MessageAcknowledgeDelivered extends SocketEvent {

    public static final String EVENT = "message:acknowledge:delivered";

    @SerializedName(value = "origin")
    private final String origin;

    @SerializedName(value = "fingerprints")
    private final List<Long> fingerprints;

    public MessageAcknowledgeDelivered(ChatMessage message) {
        this.origin = ChatMessage.MessageOrigin.MessageOriginType.CHAT.getValue();
        this.eventName = EVENT;
        // Wraps the single fingerprint in a one-element list to fit the list-shaped "fingerprints"
        // key.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
