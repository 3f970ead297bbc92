/*
 * Shared base for chat message events: it keeps one message's data in immutable fields, mapped to
 * the JSON keys named by the public constants, and converts it into a ChatMessage. Subclasses pick
 * a constructor and set eventName; the ten-argument constructor fixes isHidden to false, while the
 * eleven-argument one lets a subclass carry it. isHidden has no @SerializedName, so it is not part
 * of the JSON key set. toChatMessage is final, so every subclass converts the same way, passing
 * the stored references such as preview and user as they are.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

public abstract class BaseMessageEvent extends BaseEvent {

    // Fields

    public static final String CONTENT = "content";

    /**
     * These key constants are public so other code can name the same JSON keys that the
     * annotations below use.
     */
    public static final String FINGERPRINT = "fingerprint";

    public static final String FROM = "from";

    public static final String IS_ME = "is_me";

    public static final String ORIGIN = "origin";

    public static final String PREVIEW = "preview";

    public static final String TIMESTAMP = "timestamp";

    public static final String TYPE = "type";

    public static final String READ = "read";

    public static final String USER = "user";

    /**
     * Field order here does not matter for JSON; only the key strings link fields to payload
     * entries.
     */
    @SerializedName(IS_ME)
    private final boolean isMe;

    @NonNull
    @SerializedName(CONTENT)
    private final MessageContent content;

    @SerializedName(FINGERPRINT)
    private final long fingerprint;

    @NonNull
    @SerializedName(FROM)
    private final ChatMessage.MessageSender from;

    @NonNull
    @SerializedName(ORIGIN)
    private final ChatMessage.MessageOrigin origin;

    @Nullable
    @SerializedName(PREVIEW)
    private final List<MessagePreview> preview;

    @NonNull
    @SerializedName(TIMESTAMP)
    private final Date timestamp;

    @NonNull
    @SerializedName(TYPE)
    private final ChatMessage.MessageType type;

    @SerializedName(READ)
    private final boolean read;

    @Nullable
    @SerializedName(USER)
    private final Participant user;

    // Not serialized; passed on to the chat message
    private final boolean isHidden;

    // Constructor

    protected BaseMessageEvent(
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
        // Delegates with isHidden set to false, so subclasses using this constructor can never
        // produce a hidden message.
        this(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, false);
    }

    /**
     * Assigns every field exactly once; all are final, so the event cannot change after
     * construction.
     */
    protected BaseMessageEvent(
        @NonNull MessageContent content,
        long fingerprint,
        @NonNull ChatMessage.MessageSender from,
        boolean isMe,
        @NonNull ChatMessage.MessageOrigin origin,
        @Nullable List<MessagePreview> preview,
        @NonNull Date timestamp,
        @NonNull ChatMessage.MessageType type,
        boolean read,
        @Nullable Participant user,
        boolean isHidden
    ) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        this.isHidden = isHidden;
    }

    // Methods

    public final ChatMessage toChatMessage() {
        // Arguments must follow ChatMessage's constructor order; the eleventh is a fixed false,
        // not taken from any field, and isHidden is passed last.
        return new ChatMessage(
                this.content,
                this.fingerprint,
                this.from,
                this.isMe,
                this.origin,
                this.preview,
                this.timestamp,
                this.type,
                this.read,
                this.user,
                false,
                this.isHidden
        );
    }

}
