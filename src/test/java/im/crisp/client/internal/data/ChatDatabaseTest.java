/*
 * Checks ChatDatabase's persistence by building a second instance on the same context and reading
 * back what the first stored. Website, session, message history and push token survive, each
 * website keeps its own session and history, and a new session id empties the history.
 * Acknowledged messages are marked read, and pending messages leave the pending list once settled.
 * Sessions and messages are parsed from JSON with the SDK's Gson instance.
 * NotificationChannelStore is checked the same way for its channel version per website.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A new ChatDatabase on the same context stands for the SDK after a process restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A session with only session_id set.
     */
    private static SessionJoinedEvent session(String id) {
        return GsonProvider.getGson().fromJson("{\"session_id\":\"" + id + "\"}", SessionJoinedEvent.class);
    }

    /**
     * The id serves as fingerprint, timestamp and text, so time order and id order agree; isMe
     * picks user or operator as the sender.
     */
    private static ChatMessage message(long id, boolean isMe) {
        return GsonProvider.getGson().fromJson("{\"fingerprint\":" + id + ",\"from\":\""
                + (isMe ? "user" : "operator") + "\",\"is_me\":" + isMe + ",\"timestamp\":" + id
                + ",\"type\":\"text\",\"content\":\"Message " + id + "\"}", ChatMessage.class);
    }

    /**
     * Fingerprints in list order, for comparing histories.
     */
    private static List<Long> ids(List<ChatMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (ChatMessage message : messages) {
            ids.add(message.getFingerprint());
        }
        return ids;
    }

    @Test
    public void websiteSessionAndHistoryAreReadBackAfterRestart() {
        // Built with the constructor rather than getInstance, so each test holds its own instance
        // over the same stored files.
        ChatDatabase database = new ChatDatabase(context);
        database.setWebsiteId("website-1");
        SessionJoinedEvent session = session("session-1");
        JsonObject data = new JsonObject();
        // saveSession must still report success for a session carrying a 70,000-character data
        // value.
        data.addProperty("notes", "n".repeat(70_000));
        session.mergeData(data);
        assertTrue(database.saveSession(session));
        assertTrue(database.saveMessage(message(1000, true)));
        assertTrue(database.saveMessage(message(2000, false)));
        // An id already stored is not added again.
        assertFalse(database.saveMessage(message(2000, false)));

        // A second instance on the same context can only know what the first one persisted.
        ChatDatabase restarted = new ChatDatabase(context);

        assertEquals("website-1", restarted.getWebsiteId());
        assertEquals("session-1", restarted.getSessionId());
        // History comes back in the order it was saved, 1000 then 2000.
        assertEquals(Arrays.asList(1000L, 2000L), ids(restarted.getAllMessages()));
        assertNotNull(restarted.getMessage(2000));
        // The user has written, and the support team answered last.
        assertTrue(restarted.isOpen());
        assertTrue(restarted.isWaiting());
    }

    @Test
    public void twoWebsitesAreKeptApart() {
        ChatDatabase database = new ChatDatabase(context);
        database.setWebsiteId("website-1");
        database.saveSession(session("session-1"));
        database.saveMessage(message(1000, true));

        // Switching website hides website-1's session and messages without deleting them, as
        // switching back shows.
        database.setWebsiteId("website-2");
        assertNull(database.getSession());
        assertFalse(database.hasMessage(1000));
        database.saveSession(session("session-2"));

        database.setWebsiteId("website-1");
        assertEquals("session-1", database.getSessionId());
        assertTrue(database.hasMessage(1000));
        // getSession with an explicit website reads another website's session without switching to
        // it.
        assertEquals("session-2", database.getSession("website-2").getSessionId());
    }

    @Test
    public void anotherSessionStartsAnEmptyHistory() {
        ChatDatabase database = new ChatDatabase(context);
        database.setWebsiteId("website-1");
        database.saveSession(session("session-1"));
        database.saveMessage(message(1000, true));

        // Saving the same session id again keeps the history; a different id clears it.
        database.saveSession(session("session-1"));
        assertTrue(database.hasMessage(1000));
        database.saveSession(session("session-2"));
        assertFalse(database.hasMessage(1000));
    }

    @Test
    public void updatePushTokenIsTrueOnlyForANewToken() {
        ChatDatabase database = new ChatDatabase(context);

        assertTrue(database.updatePushToken("token-1"));
        // A fresh instance already sees the stored token, so the same token does not count as new.
        assertFalse(new ChatDatabase(context).updatePushToken("token-1"));
        assertTrue(database.updatePushToken("token-2"));
    }

    @Test
    public void acknowledgedIdsAreMarkedReadAndListedForTheSync() {
        ChatDatabase database = new ChatDatabase(context);
        database.setWebsiteId("website-1");
        database.saveMessage(message(1000, false));
        database.saveMessage(message(2000, false));
        database.saveMessage(message(3000, false));
        List<Long> ids = Arrays.asList(1000L, 2000L);

        // True because stored ids matched; the messages stay stored and marked read, and
        // getMessagesByIds still returns them for the sync.
        assertTrue(database.removeMessages(ids));

        List<ChatMessage> synced = database.getMessagesByIds(ids);
        assertEquals(ids, ids(synced));
        assertTrue(synced.get(0).isRead());
        assertFalse(database.getMessage(3000).isRead());
        // No stored message has this id, so the result is false.
        assertFalse(database.removeMessages(Arrays.asList(4000L)));
    }

    @Test
    public void aPendingMessageWaitsUntilSettled() {
        ChatDatabase database = new ChatDatabase(context);
        database.setWebsiteId("website-1");
        ChatMessage message = message(1000, true);
        // Saved with flags that make it pending, so getPendingMessages lists it.
        database.saveMessage(message, false, true);

        assertEquals(Arrays.asList(1000L), ids(database.getPendingMessages()));
        // Settling it returns the updated message and removes it from the pending list.
        assertNotNull(database.updateMessage(message, true));
        assertTrue(database.getPendingMessages().isEmpty());
        // Updating a message that was never stored returns null.
        assertNull(database.updateMessage(message(2000, true), false));
    }

    @Test
    public void channelVersionIsKeptAcrossInstances() {
        new NotificationChannelStore(context).setChannelVersion("website-1", 1);

        NotificationChannelStore restarted = new NotificationChannelStore(context);

        assertEquals(1, restarted.getChannelVersion("website-1"));
        // A website with no stored version reads as 0.
        assertEquals(0, restarted.getChannelVersion("website-2"));
    }
}
