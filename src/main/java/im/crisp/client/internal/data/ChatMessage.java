/*
 * Models one chat message: the fields stored and exchanged under their JSON keys, plus transient
 * display state that only the local side keeps. Static factories build messages in two ways:
 * pseudo messages from whatever session and settings the ChatDatabase singleton holds at call
 * time, and real messages from public Content or from a composed MessageCallback. Because the
 * factories read that shared state when called, most of them return null until the session or
 * settings have arrived. toMessage turns a stored message into the public Message type.
 * MessageType links each wire key to its internal and public content classes, and MessageOrigin
 * holds where a message came from.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.Preview;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.message.MessageCallback;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.preview.MessagePreview;
import im.crisp.client.internal.support.ClientUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message of the chat, as stored and shown. Gson reads it through ChatMessageAdapter (the
 * server's message JSON plus the local fields) and writes it through ChatMessageExtrasFactory,
 * under the same keys, so a message written is read back as it was.
 * <p>
 * The fingerprint is the message's id. The pseudo messages that the SDK shows on its own use the
 * negative ids of {@link ClientUtils} and always hold a {@link TextContent}: -10001 welcome (the
 * text is the settings' welcome message, {@link WebsiteSettings#DEFAULT_STRING} meaning the
 * default one), -10002 identity (contact prompt), -10003 typing, -10004 game, -10005 feedback or
 * rated, -10007 reply alert; the other pseudo messages hold an empty text.
 */
public final class ChatMessage {

    // Fields

    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<MessagePreview>>() {
    }.getType();

    /**
     * The only serialized field besides timestamp, read and hidden that setters can change after
     * construction.
     */
    @NonNull
    @SerializedName("content")
    private MessageContent content;

    /**
     * Locally built messages get an id from ClientUtils.generateId, fed the creation date. Pseudo
     * messages get the fixed negative ids.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @NonNull
    @SerializedName("from")
    private final MessageSender from;

    /**
     * True only for messages built from a callback, meaning the user wrote them here. Every other
     * factory passes false.
     */
    @SerializedName("is_me")
    private final boolean isMe;

    @NonNull
    @SerializedName("origin")
    private final MessageOrigin origin;

    /**
     * Null in every factory. toMessage converts each entry on its own.
     */
    @Nullable
    @SerializedName("preview")
    private final List<MessagePreview> preview;

    @NonNull
    @SerializedName("timestamp")
    private Date timestamp;

    @NonNull
    @SerializedName("type")
    private final MessageType type;

    /**
     * Pseudo messages are built already read. Messages built from content or from a callback start
     * unread.
     */
    @SerializedName("read")
    private boolean read;

    /**
     * Null stands for the website: getParticipant and the factories fall back to
     * Participant.createWebsiteUser().
     */
    @Nullable
    @SerializedName("user")
    private final Participant user;

    /**
     * Returned as is by isAcknowledgeable.
     */
    @SerializedName("removed")
    private final boolean removed;

    // MessageDeserializer reads this flag from "automated", so it is written back under that key
    @SerializedName("automated")
    private boolean hidden;

    // Local fields: transient, so only GsonProvider.getGsonWithTransient() writes them

    @Nullable
    @SerializedName("sendTimestamp")
    private transient Date sendTimestamp;

    /**
     * Set to true only by createFromCallback. isPending reports this flag.
     */
    @SerializedName("delivering")
    private transient boolean delivering;

    /**
     * Never set inside this class; only the setter changes it.
     */
    @SerializedName("deliveryFailed")
    private transient boolean deliveryFailed;

    /**
     * The two streak flags and displayReadMark are not taken from the constructor. They start
     * false and are carried across replacements by linkTo.
     */
    @SerializedName("isFirstMessageStreak")
    private transient boolean firstMessageStreak;

    @SerializedName("isLastMessageStreak")
    private transient boolean lastMessageStreak;

    /**
     * Set only through its setter, and copied by linkTo.
     */
    @SerializedName("displayReadMark")
    private transient boolean displayReadMark;

    // Constructor

    public ChatMessage(
            @NonNull MessageContent content,
            long fingerprint,
            @NonNull MessageSender from,
            boolean isMe,
            @NonNull MessageOrigin origin,
            @Nullable List<MessagePreview> preview,
            @NonNull Date timestamp,
            @NonNull MessageType type,
            boolean read,
            @Nullable Participant user,
            boolean removed,
            boolean hidden
    ) {
        // Takes every serialized field. The transient flags keep their false defaults except
        // sendTimestamp.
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
        this.removed = removed;
        this.hidden = hidden;
        // Starts the send time equal to the timestamp, so a new message always has a send time.
        // linkTo or setSendTimestamp may replace it later.
        this.sendTimestamp = timestamp;
    }

    // Methods: Factories

    /**
     * The operator's typing indicator.
     */
    @NonNull
    public static ChatMessage createCompose() {
        // Without a session the operator is null, and createPseudo then shows the website as the
        // typing participant.
        final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
        final Participant operator = session != null ? session.getSession().getOperator() : null;
        return createPseudo(ClientUtils.PSEUDO_ID_COMPOSE, "", operator);
    }

    /**
     * Null until the settings are loaded.
     */
    @Nullable
    public static ChatMessage createWelcome() {
        final SettingsEvent settings = ChatDatabase.getInstance().getSettings();
        // Each link in the chain may be missing before the settings load. Any null one means no
        // welcome message.
        if (settings == null || settings.settings == null || settings.settings.welcomeMessage == null) {
            return null;
        }
        // The settings' text is used verbatim as the pseudo message's TextContent.
        return createPseudo(ClientUtils.PSEUDO_ID_WELCOME, settings.settings.welcomeMessage, null);
    }

    /**
     * The contact prompt shown once the user wrote: null unless the session still needs the
     * user's contact.
     */
    @Nullable
    public static ChatMessage createOperatorJoin() {
        // Same as createIdentity(false), so the prompt respects the session's contact requirement.
        return createIdentity(false);
    }

    /**
     * The contact prompt. Null without a session; unless forced, also null when the session needs
     * no contact.
     */
    @Nullable
    public static ChatMessage createIdentity(boolean force) {
        final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
        // force only skips the contact check. With force true and no session, the result is still
        // null.
        if (session == null || (!force && !session.isContactRequired())) {
            return null;
        }
        return createPseudo(ClientUtils.PSEUDO_ID_IDENTITY, "", null);
    }

    /**
     * The wait-time game offer: null unless the settings allow the game and the session holds it
     * as possible.
     */
    @Nullable
    public static ChatMessage createGame() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SettingsEvent settings = storage.getSettings();
        final SessionJoinedEvent session = storage.getSession();
        // All five checks must pass. For example, settings with the wait game on but a session
        // whose game is not possible still give null.
        if (settings == null || settings.settings == null || !settings.settings.isWaitGame()
                || session == null || !session.getSession().isGamePossible()) {
            return null;
        }
        return createPseudo(ClientUtils.PSEUDO_ID_GAME, "", null);
    }

    /**
     * The rating request: null unless the settings allow rating and the session's feedback is
     * pending.
     */
    @Nullable
    public static ChatMessage createFeedback() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SettingsEvent settings = storage.getSettings();
        final SessionJoinedEvent session = storage.getSession();
        // The rating flag in the settings and the session's pending feedback must both hold.
        if (settings == null || settings.settings == null || !settings.settings.rating
                || session == null || !session.getSession().isFeedbackPending()) {
            return null;
        }
        return createPseudo(ClientUtils.PSEUDO_ID_FEEDBACK, "", null);
    }

    /**
     * The thanks for a rating: null unless the session's feedback is submitted.
     */
    @Nullable
    public static ChatMessage createRated() {
        final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
        if (session == null || !session.getSession().isFeedbackSubmitted()) {
            return null;
        }
        // Uses the same id as createFeedback, so the rating request and the thanks are one pseudo
        // message as far as the fingerprint goes.
        return createPseudo(ClientUtils.PSEUDO_ID_FEEDBACK, "", null);
    }

    /**
     * The reply alert: null unless the session waits for the team's reply.
     */
    @Nullable
    public static ChatMessage createReply() {
        // No settings check here: only the session's waiting state decides.
        final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
        if (session == null || !session.getSession().isWaitingReply()) {
            return null;
        }
        return createPseudo(ClientUtils.PSEUDO_ID_REPLY, "", null);
    }

    /**
     * A locally generated message shown as received from the participant (the website when
     * null). Null when the content has no message type.
     */
    @Nullable
    public static ChatMessage createFromContent(@NonNull Content content, @Nullable Participant participant) {
        // The lookup uses the exact runtime class. A subclass of a listed content class is not
        // found and yields null.
        final MessageType type = MessageType.EXTERNAL_TO_TYPE.get(content.getClass());
        if (type == null) {
            return null;
        }
        final MessageContent messageContent;
        if (type == MessageType.TEXT) {
            // The public TextContent is rebuilt as the internal one with the same text. Every
            // other type uses one class for both sides, so the object is stored as is.
            messageContent = new TextContent(((im.crisp.client.external.data.message.content.TextContent) content).getText());
        } else {
            messageContent = content;
        }
        // One Date feeds both the generated id and the timestamp, so both come from the same
        // instant.
        final Date date = new Date();
        // Shown as an operator message (isMe false, unread) from the CHAT origin. A null
        // participant becomes the website user.
        return new ChatMessage(messageContent, ClientUtils.generateId(date), MessageSender.OPERATOR,
                false, new MessageOrigin(MessageOrigin.MessageOriginType.CHAT), null, date, type,
                false, participant != null ? participant : Participant.createWebsiteUser(), false, false);
    }

    /**
     * The user's message built from what the chat composed, marked as delivering until the server
     * confirms it. Null when the content has no message type.
     */
    @Nullable
    public static ChatMessage createFromCallback(@NonNull MessageCallback callback) {
        final MessageContent content = callback.getContent();
        // Looks up the internal class map, unlike createFromContent, which uses the public one. An
        // unknown class gives null.
        final MessageType type = MessageType.CLASS_TO_TYPE.get(content.getClass());
        if (type == null) {
            return null;
        }
        final Date date = new Date();
        final ChatMessage message = new ChatMessage(content, ClientUtils.generateId(date),
                MessageSender.USER, true, new MessageOrigin(MessageOrigin.MessageOriginType.CHAT),
                null, date, type, false, null, false, false);
        // The constructor takes no delivery flag, so it is set after construction. The message
        // counts as pending from the start.
        message.delivering = true;
        return message;
    }

    @NonNull
    private static ChatMessage createPseudo(long id, @NonNull String text, @Nullable Participant user) {
        // Every pseudo message is a read TEXT message from the operator, timestamped now, with an
        // empty preview and not hidden.
        return new ChatMessage(new TextContent(text), id, MessageSender.OPERATOR, false,
                new MessageOrigin(MessageOrigin.MessageOriginType.CHAT), null, new Date(),
                MessageType.TEXT, true, user != null ? user : Participant.createWebsiteUser(), false,
                false);
    }

    // Methods

    /**
     * The public form given to EventsCallback users; null for the pseudo messages, which have
     * none.
     */
    @Nullable
    public Message toMessage() {
        // Checked first, so the content conversion below never runs for pseudo ids.
        if (ClientUtils.isPseudoMessage(this)) {
            return null;
        }
        final Content publicContent;
        // The reverse of createFromContent: the internal text becomes a public TextContent. Other
        // contents are cast back, which matches the enum giving those types the same class on both
        // sides.
        if (content instanceof TextContent) {
            publicContent = new im.crisp.client.external.data.message.content.TextContent(((TextContent) content).getText());
        } else {
            publicContent = (Content) content;
        }
        List<Preview> publicPreview = null;
        if (preview != null) {
            // Sized to the preview list. A null preview stays null instead of becoming an empty
            // list.
            publicPreview = new ArrayList<>(preview.size());
            for (MessagePreview messagePreview : preview) {
                publicPreview.add(messagePreview.toPreview());
            }
        }
        // The type is matched by constant name, so Message.Type needs a constant for every
        // MessageType name, or valueOf throws IllegalArgumentException. Any sender other than USER
        // maps to OPERATOR.
        return new Message(
                Message.Type.valueOf(type.name()),
                origin.toExternal(),
                publicContent,
                fingerprint,
                from == MessageSender.USER ? Message.From.USER : Message.From.OPERATOR,
                isMe,
                timestamp,
                read,
                user != null ? user.toUser() : null,
                publicPreview
        );
    }

    /**
     * Keeps the place and the local state of the message this one replaces (same id), if any.
     */
    public void linkTo(@Nullable ChatMessage other) {
        // With null nothing changes. Only the send time, the streak flags and the read mark are
        // carried over; the content, read, hidden and delivery flags come from this new message.
        if (other != null) {
            this.sendTimestamp = other.sendTimestamp;
            this.firstMessageStreak = other.firstMessageStreak;
            this.lastMessageStreak = other.lastMessageStreak;
            this.displayReadMark = other.displayReadMark;
        }
    }

    /**
     * Sent by this user and not confirmed by the server yet.
     */
    public boolean isPending() {
        // Only the delivering flag counts. deliveryFailed does not affect the result.
        return delivering;
    }

    /**
     * Removed on the server's side: it is dropped from the local storage.
     */
    public boolean isAcknowledgeable() {
        // Returns the removed flag read from the server.
        return removed;
    }

    /**
     * Who wrote the message: its user, or the website when it has none.
     */
    @NonNull
    public Participant getParticipant() {
        // Prefer this over getUser when a non-null author is needed.
        return user != null ? user : Participant.createWebsiteUser();
    }

    // Methods: Getters and setters

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

    public void setContent(@NonNull MessageContent content) {
        this.content = content;
    }

    @NonNull
    public MessageSender getFrom() {
        return from;
    }

    public boolean isMe() {
        return isMe;
    }

    @NonNull
    public MessageOrigin getOrigin() {
        return origin;
    }

    @Nullable
    public List<MessagePreview> getPreview() {
        return preview;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp;
    }

    @NonNull
    public MessageType getType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Nullable
    public Participant getUser() {
        return user;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Nullable
    public Date getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(@Nullable Date sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public boolean isDelivering() {
        return delivering;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    public boolean isDeliveryFailed() {
        return deliveryFailed;
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public boolean isFirstMessageStreak() {
        return firstMessageStreak;
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.firstMessageStreak = firstMessageStreak;
    }

    public boolean isLastMessageStreak() {
        return lastMessageStreak;
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.lastMessageStreak = lastMessageStreak;
    }

    public boolean isDisplayReadMark() {
        return displayReadMark;
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    // Classes

    public enum MessageType {
        @SerializedName("text")
        TEXT("text", TextContent.class, im.crisp.client.external.data.message.content.TextContent.class),
        @SerializedName("file")
        FILE("file", FileContent.class, FileContent.class),
        @SerializedName("animation")
        ANIMATION("animation", AnimationContent.class, AnimationContent.class),
        @SerializedName("audio")
        AUDIO("audio", AudioContent.class, AudioContent.class),
        @SerializedName("picker")
        PICKER("picker", PickerContent.class, PickerContent.class),
        @SerializedName("field")
        FIELD("field", FieldContent.class, FieldContent.class),
        @SerializedName("carousel")
        CAROUSEL("carousel", CarouselContent.class, CarouselContent.class);

        /**
         * Key is the internal content class, value the type. createFromCallback uses it.
         */
        public static final Map<Class<? extends MessageContent>, MessageType> CLASS_TO_TYPE;

        /**
         * Reverse map from type to internal content class, filled from the same constants.
         */
        public static final Map<MessageType, Class<? extends MessageContent>> TYPE_TO_CLASS;

        /**
         * Private to the enum, yet createFromContent can use it because Java lets the enclosing
         * class reach a nested type's private members.
         */
        private static final Map<Class<? extends Content>, MessageType> EXTERNAL_TO_TYPE;

        static {
            // Filled in the static block, not in the constructor, because an enum constructor runs
            // before the enum's static fields exist.
            final Map<Class<? extends MessageContent>, MessageType> classToType = new HashMap<>();
            // EnumMap keys on the enum's order and accepts only MessageType keys.
            final Map<MessageType, Class<? extends MessageContent>> typeToClass = new EnumMap<>(MessageType.class);
            final Map<Class<? extends Content>, MessageType> externalToType = new HashMap<>();
            // Each constant adds one entry to each map. Two constants sharing a class would leave
            // the later one in the map; the current classes are all distinct.
            for (MessageType type : values()) {
                classToType.put(type.contentClass, type);
                typeToClass.put(type, type.contentClass);
                externalToType.put(type.externalClass, type);
            }
            // Wrapped unmodifiable, so the public maps cannot be changed by callers.
            CLASS_TO_TYPE = Collections.unmodifiableMap(classToType);
            TYPE_TO_CLASS = Collections.unmodifiableMap(typeToClass);
            EXTERNAL_TO_TYPE = Collections.unmodifiableMap(externalToType);
        }

        @NonNull
        private final String key;

        @NonNull
        private final Class<? extends MessageContent> contentClass;

        @NonNull
        private final Class<? extends Content> externalClass;

        MessageType(@NonNull String key, @NonNull Class<? extends MessageContent> contentClass,
                    @NonNull Class<? extends Content> externalClass) {
            // key is the wire name, contentClass the internal form, and externalClass the form
            // used by createFromContent.
            this.key = key;
            this.contentClass = contentClass;
            this.externalClass = externalClass;
        }

        /**
         * The type's name on the wire, e.g. "text".
         */
        @NonNull
        public String getKey() {
            return key;
        }
    }

    public enum MessageSender {
        /**
         * These names are the sender values in the JSON.
         */
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    /**
     * Where a message comes from: the chat, an email, or a URN (an integration such as a bot),
     * written as "chat", "email" or the URN itself (MessageOriginAdapter).
     */
    public static final class MessageOrigin {

        public static final String URN_PREFIX = "urn:";

        /**
         * Always set: URN for the string constructor, the given type otherwise.
         */
        @NonNull
        private final MessageOriginType type;

        /**
         * Non-null only when the string constructor was used.
         */
        @Nullable
        private final String urn;

        /**
         * Leaves urn null, so getValue falls back to the type's value.
         */
        public MessageOrigin(@NonNull MessageOriginType type) {
            this.type = type;
            this.urn = null;
        }

        /**
         * The string is kept whole, prefix included, and is not checked here.
         */
        public MessageOrigin(@NonNull String urn) {
            this.type = MessageOriginType.URN;
            this.urn = urn;
        }

        @NonNull
        public MessageOriginType getType() {
            return type;
        }

        /**
         * The origin as written on the wire.
         */
        @NonNull
        public String getValue() {
            // The URN wins when present. For example, new MessageOrigin("urn:a") gives "urn:a",
            // and new MessageOrigin(MessageOriginType.EMAIL) gives "email".
            return urn != null ? urn : type.getValue();
        }

        @NonNull
        Message.Origin toExternal() {
            // CHAT, and any origin not matched above, falls to the default and maps to the public
            // CHAT origin.
            switch (type) {
                case EMAIL:
                    return Message.Origin.EMAIL;
                case URN:
                    return Message.Origin.URN;
                default:
                    return Message.Origin.CHAT;
            }
        }

        /**
         * Each value is the string getValue writes for an origin that has no URN.
         */
        public enum MessageOriginType {
            CHAT("chat"),
            EMAIL("email"),
            URN("urn");

            @NonNull
            private final String value;

            MessageOriginType(@NonNull String value) {
                this.value = value;
            }

            @NonNull
            public String getValue() {
                return value;
            }
        }
    }
}
