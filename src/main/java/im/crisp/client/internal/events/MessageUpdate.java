/*
 * Builds the socket event that sends new content for a message, identified by its fingerprint;
 * both values are stored exactly as passed in.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.content.MessageContent;

public class MessageUpdate extends SocketEvent {

    public static final String EVENT = "message:update";

    @SerializedName(value = "fingerprint")
    private final long fingerprint;

    @SerializedName(value = "content")
    private final MessageContent content;

    public MessageUpdate(long fingerprint, @NonNull MessageContent content) {
        this.eventName = EVENT;
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
