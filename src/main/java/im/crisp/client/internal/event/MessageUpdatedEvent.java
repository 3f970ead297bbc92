/*
 * Event that replaces the content of an existing message, named "message:updated", and identifies
 * that message only by its fingerprint. It carries just the fingerprint and the new content under
 * the JSON keys given by its two constants.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;

public final class MessageUpdatedEvent extends BaseEvent {

    public static final String EVENT_NAME = "message:updated";

    // Fields

    public static final String CONTENT = "content";

    public static final String FINGERPRINT = "fingerprint";

    @SerializedName(CONTENT) @NonNull
    private MessageContent content;

    @SerializedName(FINGERPRINT)
    private long fingerprint;

    // Constructor

    public MessageUpdatedEvent() {
        // Used for deserialization; content stays null until it is filled, even though it is
        // marked @NonNull.
        this.eventName = MessageUpdatedEvent.EVENT_NAME;
    }

    public MessageUpdatedEvent(long fingerprint, @NonNull MessageContent content) {
        // Calls this() first so eventName is set before the fields are assigned.
        this();

        this.content = content;
        this.fingerprint = fingerprint;
    }

    /**
     * Copies only fingerprint and content; every other ChatMessage field is dropped.
     */
    public static MessageUpdatedEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        return new MessageUpdatedEvent(
            chatMessage.getFingerprint(),
            chatMessage.getContent()
        );
    }

    @NonNull
    public MessageContent getContent() {
        return this.content;
    }

    public long getFingerprint() {
        return this.fingerprint;
    }

}
