/*
 * Outgoing "message:edit" event that pairs a message fingerprint with its replacement content,
 * serialized by Gson as "fingerprint" and "content".
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.content.MessageContent;

/**
 * The visitor's new content for one of the chat's messages (a picker choice, a field value).
 */
public final class MessageEdit extends SocketEvent {

    public static final String EVENT = "message:edit";

    @SerializedName(value = "fingerprint")
    private final long fingerprint;

    @SerializedName(value = "content")
    private final @NonNull MessageContent content;

    /**
     * Nothing here checks that the fingerprint names an existing message; the content is sent
     * however the given MessageContent serializes.
     */
    public MessageEdit(long fingerprint, @NonNull MessageContent content) {
        this.eventName = EVENT;
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
