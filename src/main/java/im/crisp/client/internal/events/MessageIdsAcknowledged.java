/*
 * Outgoing "message:acknowledge:read" event reporting a list of message fingerprints as
 * acknowledged.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.data.ChatMessage;

import java.util.List;

public final class MessageIdsAcknowledged extends SocketEvent {

    public static final String EVENT = "message:acknowledge:read";

    @SerializedName(value = "origin")
    private final String origin;

    @SerializedName(value = "fingerprints")
    private final List<Long> fingerprints;

    public MessageIdsAcknowledged(@NonNull List<Long> fingerprints) {
        // The origin is always the CHAT origin's value, so callers pass only the fingerprints; the
        // list is kept as given, not copied.
        this.origin = ChatMessage.MessageOrigin.MessageOriginType.CHAT.getValue();
        this.eventName = EVENT;
        this.fingerprints = fingerprints;
    }
}
