/*
 * Public methods either lock this instance or only call methods that do, and the private helpers
 * run under that lock. Per-website rows are chosen by the website id read from the preference
 * table at each call, so setWebsiteId switches every query at once. Settings and sessions go
 * through ObjectOutputStream into a BLOB. Messages are stored as Gson text with separate timestamp
 * and pending columns for ordering and for getPendingMessages. Upload requests live only in the
 * uploads map and are gone when the process ends.
 */
package im.crisp.client.internal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.support.CompatObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The SDK's persistent state, in one SQLite file: the configured website and token IDs, the push
 * token and notification choices, and per website its settings, its joined session and the
 * session's messages. Sessions and settings are stored through their Java serialization (a Gson
 * JSON string) and read back with CompatObjectInputStream; messages are stored as Gson JSON with
 * their local state.
 * Everything per website follows the website currently configured, so switching websites keeps
 * each one's session and history apart.
 */
public final class ChatDatabase {

    private static final String LOG_TAG = "CrispDatabase";

    private static final String DATABASE_NAME = "crisp_sdk_chat.db";
    private static final int DATABASE_VERSION = 1;

    // Schema

    private static final String TABLE_PREFERENCE = "preference";
    private static final String TABLE_SESSION = "session";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_MESSAGE = "message";

    /**
     * Run in order by onCreate, only when the file is first created. Messages are keyed by website
     * and id, so an id is unique within one website only.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE preference (name TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE session (website_id TEXT PRIMARY KEY, data BLOB NOT NULL)",
            "CREATE TABLE settings (website_id TEXT PRIMARY KEY, data BLOB NOT NULL)",
            // pending: sent by this device and not confirmed by the server yet.
            "CREATE TABLE message (website_id TEXT NOT NULL, id INTEGER NOT NULL,"
                    + " timestamp INTEGER NOT NULL, pending INTEGER NOT NULL, data TEXT NOT NULL,"
                    + " PRIMARY KEY (website_id, id))",
    };

    /**
     * Names of rows in the preference table, which holds one text value per name.
     */
    private static final String KEY_WEBSITE_ID = "website_id";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_PERMISSION_STATUS = "permission_status";

    private static final class Helper extends SQLiteOpenHelper {

        private Helper(@NonNull Context context) {
            // DATABASE_VERSION decides whether onCreate or onUpgrade runs when the file is opened;
            // the null factory gives SQLite's default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Fields

    private static ChatDatabase instance;

    /**
     * Opened writable once by the constructor, and used by every read and write.
     */
    @NonNull
    private final SQLiteDatabase db;

    /**
     * Upload requests waiting for their URLs, by request id. Kept in memory only: the local file
     * they point at is not part of the stored request.
     */
    private final HashMap<String, BucketUrlUploadGenerateEvent> uploads = new HashMap<>();

    // Constructor

    ChatDatabase(@NonNull Context context) {
        // The application context keeps no Activity alive; getWritableDatabase runs onCreate and
        // SCHEMA on the first open.
        db = new Helper(context.getApplicationContext()).getWritableDatabase();
    }

    // Methods: Instance

    @NonNull
    public static synchronized ChatDatabase getInstance(@NonNull Context context) {
        // Only the first call's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }

    /**
     * The instance opened by the first getInstance(Context) call; null before it.
     */
    public static synchronized ChatDatabase getInstance() {
        return instance;
    }

    // Methods: Website, token and notifications

    @Nullable
    public synchronized String getWebsiteId() {
        // Read from the table each time, never cached, so every per-website method follows the
        // latest setWebsiteId.
        return getPreference(KEY_WEBSITE_ID);
    }

    public synchronized void setWebsiteId(@NonNull String websiteId) {
        setPreference(KEY_WEBSITE_ID, websiteId);
    }

    @Nullable
    public synchronized String getTokenId() {
        return getPreference(KEY_TOKEN_ID);
    }

    public synchronized void setTokenId(@Nullable String tokenId) {
        // A null token id is stored as SQL NULL, which getTokenId reads back as null.
        setPreference(KEY_TOKEN_ID, tokenId);
    }

    public synchronized boolean isNotificationsEnabled() {
        // A missing row reads as null, which parseBoolean turns into false, so notifications are
        // off until enabled.
        return Boolean.parseBoolean(getPreference(KEY_NOTIFICATIONS_ENABLED));
    }

    public synchronized void setNotificationsEnabled(boolean enabled) {
        setPreference(KEY_NOTIFICATIONS_ENABLED, String.valueOf(enabled));
    }

    @Nullable
    public synchronized String getPushToken() {
        return getPreference(KEY_PUSH_TOKEN);
    }

    /**
     * Stores the push token.
     *
     * @return true when the token differs from the stored one, false when it is the same.
     */
    public synchronized boolean updatePushToken(@NonNull String token) {
        // An equal token skips the write and returns false, so a caller can send the token on only
        // when it changed.
        if (token.equals(getPreference(KEY_PUSH_TOKEN))) {
            return false;
        }
        setPreference(KEY_PUSH_TOKEN, token);
        return true;
    }

    @NonNull
    public synchronized CrispNotificationClient.PermissionStatus getPermissionStatus() {
        String status = getPreference(KEY_PERMISSION_STATUS);
        // A missing row means NONE; a stored name is turned back into the enum constant with that
        // exact name.
        return status != null
                ? CrispNotificationClient.PermissionStatus.valueOf(status)
                : CrispNotificationClient.PermissionStatus.NONE;
    }

    public synchronized void setPermissionStatus(@NonNull CrispNotificationClient.PermissionStatus status) {
        setPreference(KEY_PERMISSION_STATUS, status.name());
    }

    // Methods: Settings

    /**
     * @return The settings stored for the configured website, or null.
     */
    @Nullable
    public synchronized SettingsEvent getSettings() {
        String websiteId = getWebsiteId();
        // With no website configured the result is null without touching the settings table.
        return websiteId != null ? (SettingsEvent) getObject(TABLE_SETTINGS, websiteId) : null;
    }

    /**
     * Stores the settings for the configured website.
     *
     * @return false when no website is configured or the settings could not be written.
     */
    public synchronized boolean saveSettings(@NonNull SettingsEvent settings) {
        String websiteId = getWebsiteId();
        // false also when putObject fails to serialize or to insert.
        return websiteId != null && putObject(TABLE_SETTINGS, websiteId, settings);
    }

    // Methods: Session

    /**
     * @return The session joined for the configured website, or null.
     */
    @Nullable
    public synchronized SessionJoinedEvent getSession() {
        String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }

    @Nullable
    public synchronized SessionJoinedEvent getSession(@NonNull String websiteId) {
        // Reads the given website's session whatever website is configured now.
        return (SessionJoinedEvent) getObject(TABLE_SESSION, websiteId);
    }

    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        // This alias and the getSessionJoinedEvent ones take the lock through getSession.
        return getSession();
    }

    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent() {
        return getSession();
    }

    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent(@NonNull String websiteId) {
        return getSession(websiteId);
    }

    @Nullable
    public synchronized String getSessionId() {
        SessionJoinedEvent session = getSession();
        return session != null ? session.getSessionId() : null;
    }

    public boolean hasSession() {
        return getSession() != null;
    }

    /**
     * Stores the session for the configured website. A session with another id than the stored
     * one starts a new history: the previous session's messages are dropped.
     *
     * @return false when no website is configured or the session could not be written.
     */
    public synchronized boolean saveSession(@NonNull SessionJoinedEvent session) {
        String websiteId = getWebsiteId();
        if (websiteId == null) {
            return false;
        }
        SessionJoinedEvent stored = getSession(websiteId);
        // Example: stored "a" and new "b" drops the history; stored "a" and new "a", or nothing
        // stored, keeps it.
        if (stored != null && !Objects.equals(stored.getSessionId(), session.getSessionId())) {
            db.delete(TABLE_MESSAGE, "website_id = ?", new String[]{websiteId});
        }
        // The whole row is replaced even when the id is unchanged, so the other fields of the
        // joined session are refreshed.
        return putObject(TABLE_SESSION, websiteId, session);
    }

    /**
     * Drops the configured website's session, its messages and its waiting uploads.
     */
    public synchronized void clearSession() {
        String websiteId = getWebsiteId();
        if (websiteId != null) {
            db.delete(TABLE_SESSION, "website_id = ?", new String[]{websiteId});
            db.delete(TABLE_MESSAGE, "website_id = ?", new String[]{websiteId});
        }
        // The upload map is cleared whole, for every website, and even when no website is
        // configured.
        uploads.clear();
    }

    // Methods: Messages

    @Nullable
    public synchronized ChatMessage getMessage(long id) {
        // queryMessages scopes this to the configured website; with none configured, or no row,
        // the result is null.
        List<ChatMessage> messages = queryMessages("id = ?", String.valueOf(id));
        return messages.isEmpty() ? null : messages.get(0);
    }

    public synchronized boolean hasMessage(long id) {
        String websiteId = getWebsiteId();
        // Counts rows without parsing them, so a row that no longer parses still counts here while
        // getMessage returns null for it.
        return websiteId != null && DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                "website_id = ? AND id = ?", new String[]{websiteId, String.valueOf(id)}) > 0;
    }

    /**
     * Adds a message whose id is not stored yet. It is kept as waiting for the server's
     * confirmation when {@link ChatMessage#isPending()}.
     *
     * @return false, storing nothing, when a message with this id is already stored.
     */
    public synchronized boolean saveMessage(@NonNull ChatMessage message) {
        // The check and the insert run under one lock, as synchronized is reentrant, so two saves
        // of the same id can't both add it.
        return !hasMessage(message.getFingerprint()) && saveMessage(message, false);
    }

    /**
     * Stores a message, kept as waiting for confirmation when {@link ChatMessage#isPending()}.
     *
     * @param onlyStored true to replace a stored message only (false is returned when none has
     *                   this id), false to add or replace it.
     */
    public synchronized boolean saveMessage(@NonNull ChatMessage message, boolean onlyStored) {
        // The pending state comes from the message itself; the three-argument form lets a caller
        // choose it.
        return saveMessage(message, onlyStored, message.isPending());
    }

    /**
     * @param pending true to keep the message as waiting for the server's confirmation (it is then
     *                listed by {@link #getPendingMessages()} until {@link #updateMessage} settles it).
     */
    public synchronized boolean saveMessage(@NonNull ChatMessage message, boolean onlyStored, boolean pending) {
        String websiteId = getWebsiteId();
        // With onlyStored, a missing id returns false before the message object or the table is
        // changed.
        if (websiteId == null || (onlyStored && !hasMessage(message.getFingerprint()))) {
            return false;
        }
        // The message object is changed too: its delivering flag follows pending before
        // serialization, so the data column and the pending column agree.
        message.setDelivering(pending);
        ContentValues values = new ContentValues();
        values.put("website_id", websiteId);
        values.put("id", message.getFingerprint());
        values.put("timestamp", message.getTimestamp().getTime());
        values.put("pending", pending ? 1 : 0);
        values.put("data", getGson().toJson(message));
        // CONFLICT_REPLACE overwrites the row with the same website and id; -1 means the insert
        // failed.
        return db.insertWithOnConflict(TABLE_MESSAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Settles a message waiting for the server's confirmation: delivered, or failed when the
     * confirmation never came. Either way it leaves {@link #getPendingMessages()}.
     *
     * @return The stored form, or null when no message with this id is stored.
     */
    @Nullable
    public synchronized ChatMessage updateMessage(@NonNull ChatMessage message, boolean delivered) {
        // Only the argument's fingerprint is used: flags set on it are ignored, and the stored
        // copy is the one changed.
        ChatMessage stored = getMessage(message.getFingerprint());
        if (stored == null) {
            return null;
        }
        // delivered false marks it failed; saving with pending false then takes it out of pending
        // and clears delivering.
        stored.setDeliveryFailed(!delivered);
        // null also when the write fails, with the row left as it was.
        return saveMessage(stored, true, false) ? stored : null;
    }

    public synchronized boolean removeMessage(long id) {
        String websiteId = getWebsiteId();
        // true only when a row with this id was deleted for the configured website.
        return websiteId != null && db.delete(TABLE_MESSAGE, "website_id = ? AND id = ?",
                new String[]{websiteId, String.valueOf(id)}) > 0;
    }

    /**
     * Marks the messages with these ids as read (acknowledged); they stay stored.
     *
     * @return true when at least one of them is stored.
     */
    public synchronized boolean removeMessages(@NonNull List<Long> ids) {
        String websiteId = getWebsiteId();
        boolean found = false;
        // With no website configured there are no messages, so nothing is updated and false is
        // returned.
        for (ChatMessage message : getMessagesByIds(ids)) {
            message.setRead(true);
            ContentValues values = new ContentValues();
            values.put("data", getGson().toJson(message));
            // Only the data column is rewritten; timestamp and pending stay. Ids with no stored
            // message are skipped without notice.
            found |= db.update(TABLE_MESSAGE, values, "website_id = ? AND id = ?",
                    new String[]{websiteId, String.valueOf(message.getFingerprint())}) > 0;
        }
        return found;
    }

    /**
     * @return The stored messages with these ids, oldest first.
     */
    @NonNull
    public synchronized List<ChatMessage> getMessagesByIds(@NonNull List<Long> ids) {
        List<ChatMessage> messages = new ArrayList<>(ids.size());
        for (ChatMessage message : getAllMessages()) {
            // contains boxes the fingerprint, so it matches Long elements by value. The result
            // follows the history's order, not the id list, and a duplicated id returns its
            // message once.
            if (ids.contains(message.getFingerprint())) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * @return The messages waiting for the server's confirmation, oldest first.
     */
    @NonNull
    public synchronized List<ChatMessage> getPendingMessages() {
        // Rows saved with pending true, which stay until a save with pending false, as
        // updateMessage does.
        return queryMessages("pending = 1");
    }

    /**
     * @return Every stored message of the configured website's session, oldest first: the history
     * the chat shows.
     */
    @NonNull
    public synchronized List<ChatMessage> getAllMessages() {
        return queryMessages(null);
    }

    /**
     * @return The stored messages the user received (no pseudo message, none sent by the user),
     * oldest first.
     */
    @NonNull
    public synchronized List<ChatMessage> getRecentMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        for (ChatMessage message : getAllMessages()) {
            if (!message.isMe() && !ClientUtils.isPseudoMessage(message)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * @return true for a stored pseudo message (the ids of ClientUtils).
     */
    public synchronized boolean isSpecialMessage(long id) {
        ChatMessage message = getMessage(id);
        return message != null && ClientUtils.isPseudoMessage(message);
    }

    // Methods: Uploads

    public synchronized boolean saveUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
        // Replaces any earlier request with the same id; the result is always true.
        uploads.put(upload.getId(), upload);
        return true;
    }

    /**
     * @return The upload request with this id (the id its GeneratedUpload answer carries), or null.
     */
    @Nullable
    public synchronized BucketUrlUploadGenerateEvent getUpload(@NonNull String id) {
        // A request stays in the map after it is read, until clearSession empties it.
        return uploads.get(id);
    }

    // Methods: Chat state

    /**
     * @return true once the conversation is open: the user has sent a message in this session.
     */
    public synchronized boolean isOpen() {
        // Scans the history in order and stops at the first message the user sent.
        for (ChatMessage message : getAllMessages()) {
            if (message.isMe()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the conversation waits on the user: its last message (pseudo messages
     * aside) came from the support team.
     */
    public synchronized boolean isWaiting() {
        ChatMessage last = null;
        // Walks the whole history keeping the last non-pseudo message; an empty history or one of
        // pseudo messages only gives false.
        for (ChatMessage message : getAllMessages()) {
            if (!ClientUtils.isPseudoMessage(message)) {
                last = message;
            }
        }
        return last != null && !last.isMe();
    }

    /**
     * @return true when the configured website's settings offer the wait-time game.
     */
    public synchronized boolean isWaitGame() {
        SettingsEvent settings = getSettings();
        // No stored settings means false.
        return settings != null && settings.isWaitGame();
    }

    // Methods: Storage

    /**
     * Messages keep their local state (delivering, failed, send time), which only the Gson with
     * transient fields writes.
     */
    @NonNull
    private static Gson getGson() {
        return GsonProvider.getGsonWithTransient();
    }

    /**
     * Messages of the configured website matching the selection, oldest first. A row that no
     * longer parses is skipped.
     */
    @NonNull
    private List<ChatMessage> queryMessages(@Nullable String selection, @NonNull String... args) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        String websiteId = getWebsiteId();
        if (websiteId == null) {
            return messages;
        }
        // The website id always fills the first placeholder, which the selection built below
        // places first, and args fill the rest. Example: "id = ?" with {"42"} queries "website_id
        // = ? AND id = ?" with {websiteId, "42"}.
        String[] selectionArgs = new String[args.length + 1];
        selectionArgs[0] = websiteId;
        System.arraycopy(args, 0, selectionArgs, 1, args.length);
        try (Cursor cursor = db.query(TABLE_MESSAGE, new String[]{"data"},
                "website_id = ?" + (selection != null ? " AND " + selection : ""), selectionArgs,
                null, null, "timestamp, id")) {
            while (cursor.moveToNext()) {
                try {
                    ChatMessage message = getGson().fromJson(cursor.getString(0), ChatMessage.class);
                    if (message != null) {
                        messages.add(message);
                    }
                } catch (JsonParseException e) {
                    Crisp.log(Logger.Level.WARN, LOG_TAG, "Stored message could not be read, ignoring...");
                }
            }
        }
        return messages;
    }

    @Nullable
    private String getPreference(@NonNull String name) {
        try (Cursor cursor = db.query(TABLE_PREFERENCE, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            // A missing name gives null; try-with-resources closes the cursor on either return.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void setPreference(@NonNull String name, @Nullable String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // One row per name: CONFLICT_REPLACE overwrites the previous value.
        db.insertWithOnConflict(TABLE_PREFERENCE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads an object written by {@link #putObject}, or null when there is none or it no longer
     * reads.
     */
    @Nullable
    private Object getObject(@NonNull String table, @NonNull String websiteId) {
        try (Cursor cursor = db.query(table, new String[]{"data"}, "website_id = ?",
                new String[]{websiteId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            try (CompatObjectInputStream in = new CompatObjectInputStream(
                    new ByteArrayInputStream(cursor.getBlob(0)))) {
                // The BLOB is read back through CompatObjectInputStream; any read, class or cast
                // failure gives null, so a corrupt or outdated row acts as if none were stored.
                return in.readObject();
            } catch (IOException | ClassNotFoundException | JsonParseException | ClassCastException e) {
                Crisp.log(Logger.Level.WARN, LOG_TAG, "Stored " + table + " could not be read, ignoring...");
                return null;
            }
        }
    }

    private boolean putObject(@NonNull String table, @NonNull String websiteId, @NonNull Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object's own serialization writes the bytes; on failure the table is left unchanged.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            Crisp.log(Logger.Level.WARN, LOG_TAG, "Could not store " + table + " (cause: " + e.getLocalizedMessage() + ')');
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("website_id", websiteId);
        values.put("data", bytes.toByteArray());
        // One row per website in the given table: CONFLICT_REPLACE overwrites the previous object.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
