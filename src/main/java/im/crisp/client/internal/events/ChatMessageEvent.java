/*
 * Defines the fields that Gson writes for a chat message sent over the socket: content,
 * fingerprint, sender, origin, timestamp and type. Subclasses hand every value to the protected
 * constructor, which stores each one unchanged in a final field, so an instance cannot be altered
 * after it is built.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;

/**
 * Shared wire shape of a chat message. This constructor does not set eventName, so each subclass
 * must set it itself.
 */
public abstract class ChatMessageEvent extends SocketEvent {

    public static final String CONTENT_KEY = "content";
    public static final String FINGERPRINT_KEY = "fingerprint";
    public static final String FROM_KEY = "from";
    public static final String ORIGIN_KEY = "origin";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String TYPE_KEY = "type";

    @SerializedName(value = CONTENT_KEY)
    private final @NonNull MessageContent content;

    @SerializedName(value = FINGERPRINT_KEY)
    private final long fingerprint;

    @SerializedName(value = FROM_KEY)
    private final @NonNull ChatMessage.MessageSender from;

    /**
     * Origin is kept as a plain string, so each subclass must turn its own origin into this form
     * before calling super.
     */
    @SerializedName(value = ORIGIN_KEY)
    private final @NonNull String origin;

    @SerializedName(value = TIMESTAMP_KEY)
    private final @NonNull Date timestamp;

    @SerializedName(value = TYPE_KEY)
    private final @NonNull ChatMessage.MessageType type;

    protected ChatMessageEvent(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, @NonNull String origin, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.origin = origin;
        this.timestamp = timestamp;
        this.type = type;
    }
}
