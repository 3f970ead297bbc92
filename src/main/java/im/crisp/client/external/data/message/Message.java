/*
 * An immutable record of one chat message, built by Gson from the keys in its SerializedName
 * annotations or by the constructor. Type, origin, sender and the content object are stored side
 * by side and returned by plain getters. The getters hand back the very objects stored, so the
 * Date and the preview List are shared with whoever built the message. Each enum maps its
 * constants to the wire strings the JSON carries.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;

import java.util.Date;
import java.util.List;

/**
 * This class represents a message of the chat, as given to
 * {@link im.crisp.client.external.EventsCallback}.
 */
public final class Message
{
    /**
     * Type and content are stored independently: neither the constructor nor Gson relates one to
     * the other, so whoever builds a message keeps them consistent.
     */
    @SerializedName(value = "type")
    @NonNull
    private final Type type;

    @SerializedName(value = "origin")
    @NonNull
    private final Origin origin;

    /**
     * Declared as the abstract Content, so a reader casts it to the subclass that matches the
     * type.
     */
    @SerializedName(value = "content")
    @NonNull
    private final Content content;

    /**
     * A primitive long, so a JSON without this key leaves it at 0 rather than null.
     */
    @SerializedName(value = "fingerprint")
    private final long fingerprint;

    @SerializedName(value = "from")
    @NonNull
    private final From from;

    /**
     * Like read below, a missing key leaves the primitive default, false.
     */
    @SerializedName(value = "is_me")
    private final boolean isMe;

    @SerializedName(value = "timestamp")
    @NonNull
    private final Date timestamp;

    @SerializedName(value = "read")
    private final boolean read;

    @SerializedName(value = "user")
    @Nullable
    private final User user;

    /**
     * Null, not an empty list, when the JSON has no previews, so callers check for null before
     * iterating.
     */
    @SerializedName(value = "preview")
    @Nullable
    private final List<Preview> preview;

    /**
     * The type of a message, which tells the class of its content.
     */
    public enum Type
    {
        /**
         * Each constant reads and writes the lower-case string of its annotation: JSON "text"
         * becomes TEXT, and TEXT is written back as "text".
         */
        @SerializedName(value = "text")
        TEXT,

        @SerializedName(value = "file")
        FILE,

        @SerializedName(value = "animation")
        ANIMATION,

        @SerializedName(value = "audio")
        AUDIO,

        @SerializedName(value = "picker")
        PICKER,

        @SerializedName(value = "field")
        FIELD,

        @SerializedName(value = "carousel")
        CAROUSEL
    }

    /**
     * Where a message comes from: the chat, an email, or an integration (such as a bot) named by
     * a URN.
     */
    public enum Origin
    {
        /**
         * With no SerializedName, Gson matches these by their exact constant name, so the JSON
         * must carry "CHAT", "EMAIL" or "URN" in upper case; an unknown string reads as null.
         */
        CHAT,
        EMAIL,
        URN
    }

    /**
     * Who sent a message: the user or the website's team.
     */
    public enum From
    {
        /**
         * The server's word for the team side is "operator", mapped here to OPERATOR.
         */
        @SerializedName(value = "user")
        USER,

        @SerializedName(value = "operator")
        OPERATOR
    }

    /**
     * Stores every argument as given, with no copy and no null check, so the passed Date and List
     * stay shared with the caller.
     */
    public Message(@NonNull Type pType, @NonNull Origin pOrigin, @NonNull Content pContent,
                   long pFingerprint, @NonNull From pFrom, boolean pIsMe,
                   @NonNull Date pTimestamp, boolean pRead, @Nullable User pUser,
                   @Nullable List<Preview> pPreview)
    {
        this.type = pType;
        this.origin = pOrigin;
        this.content = pContent;
        this.fingerprint = pFingerprint;
        this.from = pFrom;
        this.isMe = pIsMe;
        this.timestamp = pTimestamp;
        this.read = pRead;
        this.user = pUser;
        this.preview = pPreview;
    }

    /**
     * Message type.
     */
    @NonNull
    public Type getType()
    {
        return this.type;
    }

    /**
     * Message origin.
     */
    @NonNull
    public Origin getOrigin()
    {
        return this.origin;
    }

    /**
     * Message content, of the class its type tells.
     */
    @NonNull
    public Content getContent()
    {
        return this.content;
    }

    /**
     * Message identifier.
     */
    public long getFingerprint()
    {
        return this.fingerprint;
    }

    /**
     * Whether the user or the website's team sent the message.
     */
    @NonNull
    public From getFrom()
    {
        return this.from;
    }

    /**
     * Whether the message was sent from this device's user.
     */
    public boolean isMe()
    {
        return this.isMe;
    }

    /**
     * Message date.
     */
    @NonNull
    public Date getTimestamp()
    {
        // The same Date instance the message holds, so changing it changes this message's
        // timestamp too.
        return this.timestamp;
    }

    /**
     * Whether the message was read.
     */
    public boolean isRead()
    {
        return this.read;
    }

    /**
     * Message sender, if known.
     */
    @Nullable
    public User getUser()
    {
        return this.user;
    }

    /**
     * Link previews of the message, if any.
     */
    @Nullable
    public List<Preview> getPreview()
    {
        // The stored list itself, not a copy: changes made through it show in this message.
        return this.preview;
    }
}
