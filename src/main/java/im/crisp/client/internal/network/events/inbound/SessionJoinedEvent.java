package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.data.SessionState.Intent;
import im.crisp.client.internal.data.WebsiteSettings.ContactMethod;
import im.crisp.client.internal.event.ComposeEvent;
import im.crisp.client.internal.model.ResponseMetrics;
import im.crisp.client.internal.model.SessionContext;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.SessionStorage;
import im.crisp.client.internal.model.SessionSync;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.support.ConversationEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Inbound 'session:joined' event payload.
 */
public final class SessionJoinedEvent extends BaseEvent implements Serializable {
    /**
     * Event name
     */
    public static final String NAME = "session:joined";

    /**
     * Default serial version id
     */
    static final long serialVersionUID = 1L;

    /**
     * Current session identifier.
     */
    @SerializedName("session_id")
    private String sessionId;

    /**
     * The current session hash
     */
    @SerializedName("session_hash")
    private String sessionHash;

    /**
     * Date of the session last activity.
     */
    @SerializedName("last_active")
    private Date lastActive;

    /**
     * Current buster id
     */
    @SerializedName("buster")
    private long buster;

    /**
     * True if session has been initiated
     */
    @SerializedName("initiated")
    private boolean initiated;

    /**
     * Socket flag
     */
    @SerializedName("socket")
    private boolean socket;

    /**
     * Current user email
     */
    @SerializedName("email")
    @Nullable
    private String email;

    /**
     * Current user phone
     */
    @SerializedName("phone")
    @Nullable
    private String phone;

    /**
     * Current user nickname
     */
    @SerializedName("nickname")
    @Nullable
    private String nickname;

    /**
     * Current user avatar URL
     */
    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    /**
     * Current user company
     */
    @SerializedName("company")
    @Nullable
    private Company company;

    /**
     * Current user segments
     */
    @SerializedName("segments")
    private List<String> segments;

    /**
     * Current user metas (custom data)
     */
    @SerializedName("data")
    private JsonObject data;

    /**
     * True when at least one operator is available
     */
    @SerializedName("users_available")
    private boolean usersAvailable;

    /**
     * Date of last known availability
     */
    @SerializedName("last_available")
    private Date lastAvailable;

    /**
     * Website response metrics
     */
    @SerializedName("response_metrics")
    private ResponseMetrics responseMetrics;

    /**
     * Number of operators
     */
    @SerializedName("count_operators")
    private int countOperators;

    /**
     * Currently active operators
     */
    @SerializedName("active_operators")
    private List<Operator> activeOperators;

    /**
     * Current session status
     */
    @SerializedName("status")
    @Nullable
    private SessionStatus status;

    /**
     * Current session snapshot
     */
    @SerializedName("storage")
    @NonNull
    private SessionStorage storage;

    /**
     * Sync state and pending messages
     */
    @SerializedName("sync")
    private SessionSync sync;

    /**
     * Session context
     */
    @SerializedName("context")
    private SessionContext context;

    /**
     * Setting the name here means an event built by Gson or by hand always carries the
     * 'session:joined' name.
     */
    public SessionJoinedEvent() {
        this.eventName = NAME;
    }

    /**
     * Check whether the visitor should be asked for contact details.
     *
     * @return {@code true} if the settings ask for visitor contact and the session state requires it.
     */
    private boolean shouldAskContact() {
        ChatDatabase database = ChatDatabase.getInstance();
        SettingsEvent settings = database.getSettings();
        SessionState session = storage.getSession();
        // Contact is asked only when settings are loaded, visitor contact is enabled, and at least
        // one of the three session flags is set. Any missing condition returns false.
        if (settings == null || !settings.settings.hasVisitorContact() || !(session.isWarnReplyVisible() || session.isEmailInvalid() || session.isIdentityRequired())) {
            return false;
        }
        return true;
    }

    /**
     * Custom method to be called for the Serializable interface, when serializing.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The whole event is written as one Gson JSON string instead of default field
        // serialization, so the stream follows the @SerializedName mapping. Written as a String
        // object, which has no 64 KB limit, unlike writeUTF.
        out.writeObject(GsonProvider.getGson().toJson(this));
    }

    /**
     * Custom method to be called for the Serializable interface, when deserializing.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, JsonParseException {
        // This reads back the JSON from writeObject into a temporary event, then copies each field
        // onto this instance. A new field must also be copied here, or it is lost after
        // deserialization.
        SessionJoinedEvent event = GsonProvider.getGson().fromJson((String) in.readObject(), SessionJoinedEvent.class);

        // The name is reset to NAME rather than copied from the parsed event.
        this.eventName = NAME;
        this.timestamp = event.timestamp;
        this.sessionId = event.sessionId;
        this.sessionHash = event.sessionHash;
        this.lastActive = event.lastActive;
        this.buster = event.buster;
        this.initiated = event.initiated;
        this.socket = event.socket;
        this.email = event.email;
        this.phone = event.phone;
        this.nickname = event.nickname;
        this.avatar = event.avatar;
        this.company = event.company;
        this.segments = event.segments;
        this.data = event.data;
        this.usersAvailable = event.usersAvailable;
        this.lastAvailable = event.lastAvailable;
        this.responseMetrics = event.responseMetrics;
        this.countOperators = event.countOperators;
        this.activeOperators = event.activeOperators;
        this.status = event.status;
        this.storage = event.storage;
        this.sync = event.sync;
        this.context = event.context;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    public void setAvatar(@NonNull URL pAvatar) {
        this.avatar = pAvatar;
    }

    public void setCompany(@NonNull Company pCompany) {
        this.company = pCompany;
    }

    public void setNickname(@NonNull String pNickname) {
        this.nickname = pNickname;
    }

    public void setEmail(@NonNull String pEmail) {
        email = pEmail;
        refreshSync();
    }

    public void setPhone(@Nullable String pPhone) {
        phone = pPhone;
        refreshSync();
    }

    @NonNull
    public SessionState getSession() {
        return storage.getSession();
    }

    /**
     * If an alert already exists, this returns false and changes nothing, so repeated calls create
     * at most one alert.
     */
    public boolean startSession() {
        SessionState session = storage.getSession();
        if (session.hasAlert()) {
            return false;
        }
        session.createAlert();
        return true;
    }

    /**
     * An already identified session is left unchanged and returns false. Otherwise the session is
     * identified and true is returned.
     */
    public boolean refreshRequirements() {
        SessionState session = storage.getSession();
        if (session.isIdentified()) {
            return false;
        }
        ChatDatabase database = ChatDatabase.getInstance();
        boolean isWaitGame = database.isWaitGame();
        SettingsEvent settings = database.getSettings();
        boolean shouldIdentify = settings != null && settings.settings.hasVisitorContact();
        // Without settings the contact methods are an empty set, which leads to
        // PROVIDED_OR_NOT_REQUIRED below.
        Collection<ContactMethod> contactMethods = settings != null ? settings.settings.getContactMethods() : EnumSet.noneOf(ContactMethod.class);
        ContactMethod[] contactMethodArray = new ContactMethod[contactMethods.size()];
        contactMethods.toArray(contactMethodArray);

        Intent.Identity identity;
        // With two methods the identity is UNDECIDED. A single PHONE gives PHONE, and any other
        // single method gives EMAIL. For example, {PHONE} gives PHONE and {EMAIL, PHONE} gives
        // UNDECIDED.
        if (shouldIdentify && contactMethodArray.length != 0) {
            if (contactMethodArray.length == 2) {
                identity = Intent.Identity.UNDECIDED;
            } else if (contactMethodArray[0] == ContactMethod.PHONE) {
                identity = Intent.Identity.PHONE;
            } else {
                identity = Intent.Identity.EMAIL;
            }
        } else {
            identity = Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
        }
        // The first argument is the inverse of the database wait-game flag.
        session.updateReplyAlert(!isWaitGame, shouldIdentify, identity);
        return true;
    }

    public boolean isWarnReplyVisible() {
        return storage.getSession().isWarnReplyVisible();
    }

    public boolean isEmailInvalid() {
        return storage.getSession().isEmailInvalid();
    }

    public void markEmailInvalid() {
        storage.getSession().markEmailInvalid();
    }

    public boolean isContactRequired() {
        // UNDECIDED, PHONE and EMAIL all count as contact required. Only PROVIDED_OR_NOT_REQUIRED
        // does not.
        return storage.getSession().getIdentity() != Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    public boolean shouldForceIdentify() {
        SettingsEvent settings = ChatDatabase.getInstance().getSettings();
        // This needs settings, force-identify and shouldAskContact all true. shouldAskContact
        // reads the settings from the database a second time.
        if (settings == null || !settings.settings.shouldForceIdentify() || !shouldAskContact()) {
            return false;
        }
        return true;
    }

    /**
     * This is a shallow merge: keys in pData replace the same keys in data, and keys only in data
     * are kept. For example, {a:1, b:2} merged with {b:3} gives {a:1, b:3}.
     */
    public void mergeData(@NonNull JsonObject pData) {
        if (data == null) {
            data = new JsonObject();
        }

        for (Map.Entry<String, JsonElement> entry : pData.entrySet()) {
            data.add(entry.getKey(), entry.getValue());
        }
    }

    public void setSegments(@NonNull List<String> pSegments, boolean overwrite) {
        // With overwrite set, this keeps a reference to the caller's list, so later appends change
        // that list. Appending does not remove duplicates.
        if (overwrite) {
            segments = pSegments;
            return;
        }
        if (segments == null) {
            segments = new ArrayList<>();
        }
        segments.addAll(pSegments);
    }

    /**
     * Get the stored messages.
     *
     * @return List of messages
     */
    public List<ChatMessage> getMessages() {
        return storage.getMessages();
    }

    public void refreshSync() {
        sync.refresh();
    }

    /**
     * Get the messages pending in sync.
     *
     * @return List of messages
     */
    public List<ChatMessage> getPendingMessages() {
        return sync.getPendingMessages();
    }

    /**
     * Get the current sync state
     *
     * @return Sync state
     */
    @NonNull
    public ComposeEvent getSyncState() {
        return sync.getState();
    }

    /**
     * Method to access the buster.
     *
     * @return Buster id
     */
    public long getBuster() {
        return buster;
    }

    /**
     * Method to access the nickname.
     *
     * @return Nickname
     */
    @Nullable
    public String getNickname() {
        return nickname;
    }

    /**
     * Get the operators present in current session
     *
     * @return Current active operators
     */
    public List<Operator> getActiveOperators() {
        return activeOperators;
    }

    /**
     * Get the active operator with the most recent timestamp.
     *
     * @return Most recent active operator, or {@code null} if there is none
     */
    @Nullable
    public Operator getPrimaryOperator() {
        List<Operator> source = activeOperators;
        if (source == null) {
            return null;
        }

        if (source.isEmpty()) {
            return null;
        }

        // Sorting a copy leaves the order of the stored operator list unchanged.
        List<Operator> active = new ArrayList<>(activeOperators);
        // Operators are sorted newest first by timestamp, so every operator needs a timestamp
        // here. For example, timestamps 100, 300 and 200 sort to 300, 200, 100, and the operator
        // at 300 is returned.
        Collections.sort(active, (o1, o2) -> Long.compare(o2.getTimestamp().getTime(), o1.getTimestamp().getTime()));

        return active.get(0);
    }

    public int getCountOperators() {
        return countOperators;
    }

    public Date getLastAvailable() {
        return lastAvailable;
    }

    public void setLastAvailable(@NonNull Date last) {
        lastAvailable = last;
    }

    /**
     * Get the current website response metrics applied
     *
     * @return Response metric applied to website
     */
    public ResponseMetrics getResponseMetrics() {
        return responseMetrics;
    }

    /**
     * Method to access the session hash.
     *
     * @return Session hash
     */
    public String getSessionHash() {
        return sessionHash;
    }

    /**
     * Method to access the session id.
     *
     * @return Session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Method to access the current session status.
     *
     * @return Session status
     */
    @Nullable
    public SessionStatus getStatus() {
        return status;
    }

    public boolean isUsersAvailable() {
        return usersAvailable;
    }

    public void setUsersAvailable(boolean available) {
        usersAvailable = available;
    }

    public void applyAction(@NonNull ConversationEvent.ConversationAction action) {
        // Only DEFAULT resets the sync; other actions leave it as it is.
        switch (action) {
            case DEFAULT:
                sync.reset();
                break;
        }

        // The operator passed on is the first one in list order, not the newest from
        // getPrimaryOperator. It is null when there are no active operators.
        Operator currentOperator = null;
        List<Operator> activeOperators = this.activeOperators;
        if (activeOperators != null && !activeOperators.isEmpty()) {
            currentOperator = activeOperators.get(0);
        }

        storage.applyAction(action, currentOperator);
    }
}
