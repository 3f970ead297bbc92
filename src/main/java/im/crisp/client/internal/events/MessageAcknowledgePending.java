/*
 * Builds the socket event that marks one chat message as pending. It names the message by its
 * fingerprint and sets the origin to the chat origin type's string value.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Collections;
import java.util.List;

public final class MessageAcknowledgePending extends SocketEvent {

    public static final String EVENT = "message:acknowledge:pending";

    @SerializedName(value = "origin")
    private final String origin;

    @SerializedName(value = "fingerprints")
    private final List<Long> fingerprints;

    public MessageAcknowledgePending(@NonNull ChatMessage message) {
        this.origin = ChatMessage.MessageOrigin.MessageOriginType.CHAT.getValue();
        this.eventName = EVENT;
        // The key takes a list, so the lone fingerprint goes into a fixed one-element list.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
