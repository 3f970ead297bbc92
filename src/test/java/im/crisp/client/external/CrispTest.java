/*
 * Tests Crisp's static facade without a server. Values set before a session loads are cached and
 * written into the stored session when onSessionLoaded runs. Invalid user data is refused, a
 * website change drops the cache, callbacks are deduplicated and isolated from each other's
 * failures, and the log level filters loggers. A capturing Logger copies every logged message into
 * LOGS so tests can read what Crisp reported. setUp swaps in a new ChatDatabase through
 * reflection, marks the session unloaded and configures website-0 before each test. The push and
 * notification tests reuse newDatabase and saveSession.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Crisp keeps its state in statics, which live on from one test to the next: each test starts with
 * the session unloaded and a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispTest {

    /**
     * Static so the anonymous CAPTURE logger can append to it; it is cleared at the end of setUp,
     * and again mid-test where only later logs matter.
     */
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Keeps only the message text; the throwable overload discards what it receives.
     */
    private static final Logger CAPTURE = new Logger() {
        @Override
        public void log(@NonNull Level level, @Nullable String tag, @NonNull String msg) {
            LOGS.add(msg);
        }

        @Override
        public void log(@Nullable String tag, @NonNull Throwable throwable) {
        }
    };

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Drops the database opened by an earlier test, whose files are gone.
     */
    public static ChatDatabase newDatabase(Context context) throws ReflectiveOperationException {
        // Clears the private static singleton so getInstance builds a new database for this
        // context instead of returning one tied to an earlier test's files.
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ChatDatabase.getInstance(context);
    }

    public static void saveSession(ChatDatabase database, String websiteId, String sessionId) {
        // The website is set first so the session is stored under it; assertTrue checks that
        // saveSession reports success for a session parsed from JSON with only session_id.
        database.setWebsiteId(websiteId);
        assertTrue(database.saveSession(GsonProvider.getGson().fromJson("{\"session_id\":\"" + sessionId + "\"}", SessionJoinedEvent.class)));
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        newDatabase(context);
        // Marks the session unloaded, which is also what lets the first test load the same session
        // a second time.
        Crisp.onSocketDisconnected();
        // A first configure on a fresh database drops whatever an earlier test left cached.
        Crisp.configure(context, "website-0");
        // At WARN, debug messages stay out of LOGS unless a test lowers the level.
        Crisp.setLogLevel(Logger.Level.WARN);
        Crisp.addLogger(CAPTURE);
        // Clears whatever configure logged, so the assertions see only this test's output.
        LOGS.clear();
    }

    @Test
    public void valuesSetBeforeTheSessionLoadsAreSentOnceWhenItLoads() {
        Crisp.configure(context, "website-1");
        ChatDatabase database = ChatDatabase.getInstance(context);
        // The session is stored but not loaded, so the nickname set next can only be cached.
        saveSession(database, "website-1", "session-1");

        Crisp.setUserNickname("Ann");
        // Not written yet: the value is still waiting in Crisp's cache.
        assertNull(database.getSession().getNickname());
        Crisp.onSessionLoaded("session-1");
        // Loading the session writes the cached nickname into the stored session.
        assertEquals("Ann", database.getSession().getNickname());

        // The cached value was dropped once sent: the next load does not send it again.
        SessionJoinedEvent session = database.getSession();
        // The stored nickname is changed by hand; if the cache still held the earlier value, the
        // second load would overwrite this one.
        session.setNickname("Bob");
        database.saveSession(session);
        // Unloading and loading again runs the same path a second time; the hand-set nickname
        // surviving shows the cache was emptied after the first load.
        Crisp.onSocketDisconnected();
        Crisp.onSessionLoaded("session-1");
        assertEquals("Bob", database.getSession().getNickname());
    }

    @Test
    public void invalidKeysEmailsPhonesAndAvatarsAreRefused() {
        // Each setter returns false for a value it refuses, here a malformed email, phone and
        // avatar URL.
        assertFalse(Crisp.setUserEmail("ann.example.com"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("not a url"));

        // DEBUG lets the Adding session data message through to LOGS.
        Crisp.setLogLevel(Logger.Level.DEBUG);
        // The key with a space must be dropped and the key with an underscore and hyphen kept; the
        // only sign of this is the log line checked below.
        Crisp.setSessionString("plan tier", "gold");
        Crisp.setSessionString("plan_tier-2", "silver");
        // Drops the setters' own logs so the search sees only what the load logged.
        LOGS.clear();
        Crisp.onSessionLoaded("session-1");

        String added = null;
        // Keeps the last matching line, in case the load logs more than one.
        for (String log : LOGS) {
            if (log.startsWith("Adding session data")) added = log;
        }
        // The line itself is the assertion message, so a failure shows what was logged.
        assertTrue(added, added != null && added.contains("plan_tier-2") && !added.contains("plan tier"));
    }

    @Test
    public void aWebsiteChangeClearsWhatWasCached() {
        Crisp.configure(context, "website-1");
        Crisp.setUserNickname("Ann");
        // Switching website empties the cache, so the nickname cached under website-1 never
        // reaches website-2's session.
        Crisp.configure(context, "website-2");
        ChatDatabase database = ChatDatabase.getInstance(context);
        saveSession(database, "website-2", "session-2");

        Crisp.onSessionLoaded("session-2");
        assertNull(database.getSession().getNickname());
    }

    @Test
    public void aCallbackAddedTwiceFiresOnceAndAThrowingOrRemovedOneDoesNotStopTheOthers() {
        List<String> loaded = new ArrayList<>();
        // Throws on load; the assertion below requires the callbacks after it to still run.
        EventsCallback throwing = new SessionCallback(sessionId -> {
            throw new IllegalStateException("callback failure");
        });
        EventsCallback recording = new SessionCallback(loaded::add);
        EventsCallback[] once = new EventsCallback[1];
        // Removes itself while the callbacks are being called; the one-element array lets the
        // lambda refer to the callback it belongs to.
        once[0] = new SessionCallback(sessionId -> Crisp.removeCallback(once[0]));
        Crisp.addCallback(once[0]);
        Crisp.addCallback(throwing);
        Crisp.addCallback(recording);
        // Added twice, yet loaded must end up with a single entry.
        Crisp.addCallback(recording);
        // The finally block removes the callbacks even if the load throws, since Crisp's callback
        // list outlives the test; the once callback has already removed itself.
        try {
            Crisp.onSessionLoaded("session-1");
        } finally {
            Crisp.removeCallback(throwing);
            Crisp.removeCallback(recording);
        }
        // One entry shows the duplicate was dropped, the throwing callback did not stop the
        // recording one, and the self-removing one did not disturb the iteration.
        assertEquals(Collections.singletonList("session-1"), loaded);
    }

    @Test
    public void theLogLevelFiltersLoggers() {
        Crisp.setLogLevel(Logger.Level.ERROR);
        // WARN is below ERROR, so it never reaches CAPTURE; LOGS was cleared in setUp, leaving
        // only the error.
        Crisp.log(Logger.Level.WARN, Crisp.TAG, "warning");
        Crisp.log(Logger.Level.ERROR, Crisp.TAG, "error");
        assertEquals(Collections.singletonList("error"), LOGS);
    }

    /**
     * An EventsCallback that forwards only onSessionLoaded to a Consumer and ignores every other
     * event.
     */
    private static final class SessionCallback implements EventsCallback {

        private final Consumer<String> onLoaded;

        SessionCallback(Consumer<String> onLoaded) {
            this.onLoaded = onLoaded;
        }

        @Override
        public void onSessionLoaded(@NonNull String sessionId) {
            onLoaded.accept(sessionId);
        }

        @Override
        public void onChatOpened() {
        }

        @Override
        public void onChatClosed() {
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
        }

        @Override
        public void onNotificationReceived(@NonNull Map<String, String> sessionData) {
        }
    }
}
