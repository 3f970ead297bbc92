/*
 * Drives the chat screen end to end against StubServer. Each test starts the stub, points the
 * app's settings URL at it and configures the website before opening ChatScreen, while the
 * callback records lifecycle and message events. Rows are read back as text by binding every
 * adapter position and joining its TextViews, so assertions match what a user would read. Replies
 * arrive asynchronously, so checks poll with waitUntil instead of asserting at once. The tests
 * cover sending, typing, closing and resuming, dragging the sheet, session replacement, the
 * composer's state, user tokens and switching websites from a notification.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.crisp.client.testing.Waits.idle;
import static im.crisp.client.testing.Waits.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.testing.ChatScreen;
import im.crisp.client.testing.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens ChatActivity as an app would, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Website id served by the stub; the operator-side paths below are built from it.
     */
    private static final String WEBSITE = "stub-website-1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets waitUntil iterate it while callbacks add entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records each callback as a short tag; message events include the content's text form so
     * hasEvent can match on kind and text.
     */
    private final EventsCallback callback = new EventsCallback() {
        @Override
        public void onSessionLoaded(@NonNull String sessionId) {
            events.add("loaded");
        }

        @Override
        public void onChatOpened() {
            events.add("opened");
        }

        @Override
        public void onChatClosed() {
            events.add("closed");
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
            events.add("sent " + message.getContent());
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
            events.add("received " + message.getContent());
        }

        @Override
        public void onNotificationReceived(@NonNull Map<String, String> sessionData) {
        }
    };
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        // The settings URL is set before configure, so the website configured next is served by
        // this stub.
        stub.setAsSettingsUrl(app);
        Crisp.configure(app, WEBSITE);
        Crisp.addCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        // Removed so events from later tests do not land in this instance's list.
        Crisp.removeCallback(callback);
        stub.close();
    }

    @Test
    public void chatsWithTheSupportTeamAndResumesTheSession() throws Exception {
        ChatScreen chat = ChatScreen.start();
        // Exactly one also catches a welcome row shown twice.
        waitUntil("the welcome message", () -> countContaining(rows(chat), "Hi, how can we help you?") == 1);
        waitUntil("the session", () -> events.contains("loaded") && events.contains("opened"));
        final String sessionId = ChatDatabase.getInstance().getSessionId();
        // The stub's operator view of this session: a GET shows what reached the server, and a
        // POST under it acts as the operator.
        final String operatorSide = "/operator/" + WEBSITE + "/sessions/" + sessionId;

        // A blank message is not sent.
        final EditText input = chat.get().findViewById(R.id.crisp_sdk_chat_input);
        final int count = rows(chat).size();
        // Only spaces: after the queue runs the row count must be unchanged, so not even a pending
        // row was added.
        chat.send("   ");
        idle();
        assertEquals(count, rows(chat).size());

        // A typed message is sent, confirmed by the stand-in and shown once.
        chat.send("Hello from the app");
        // The input clears on send, before the server confirms.
        assertEquals("", input.getText().toString());
        // A confirmed row reads "You", the text, then "Sent", since rows keep only the delivery
        // state from the meta line.
        waitUntil("the confirmed message", () -> countContaining(rows(chat), "You Hello from the app Sent") == 1);
        // One row only: confirmation must not leave the pending row next to the confirmed one.
        assertEquals(1, countContaining(rows(chat), "Hello from the app"));
        assertTrue(stub.get(operatorSide).contains("Hello from the app"));
        waitUntil("the sent callback", () -> hasEvent("sent", "Hello from the app"));

        // The operator's typing indicator, then the operator's message.
        stub.post(operatorSide + "/typing/start", "{}");
        // The typing row appears on typing start, and below it must be gone once the operator's
        // message arrives, with no typing stop posted.
        waitUntil("the typing indicator", () -> countContaining(rows(chat), "is typing…") == 1);
        stub.post(operatorSide + "/message", "{\"type\":\"text\",\"content\":\"Hi, **Ada** here\"}");
        // Markdown is rendered in the row, so the bold markers are gone there while the received
        // callback below still carries them in the raw content.
        waitUntil("the operator message", () -> countContaining(rows(chat), "Ada Hi, Ada here") == 1);
        waitUntil("the typing indicator to leave", () -> countContaining(rows(chat), "is typing…") == 0);
        assertTrue(hasEvent("received", "Hi, **Ada** here"));

        // The closed callback is checked right after destroy with no wait, so it must fire during
        // the destroy.
        chat.controller.pause().stop().destroy();
        assertTrue(events.contains("closed"));

        // The operator writes while the chat is closed; the resumed session brings the history.
        stub.post(operatorSide + "/message", "{\"type\":\"text\",\"content\":\"Still there?\"}");
        // A new screen resumes the stored session; its history includes the message posted while
        // closed, with the welcome row still first and the sent message once.
        ChatScreen resumed = ChatScreen.start();
        waitUntil("the history", () -> countContaining(rows(resumed), "Ada Still there?") == 1);
        final List<String> history = rows(resumed);
        assertTrue(history.get(0).endsWith("Hi, how can we help you?"));
        assertEquals(1, countContaining(history, "Hello from the app"));
        assertEquals(sessionId, ChatDatabase.getInstance().getSessionId());
        resumed.close();
    }

    @Test
    public void draggingTheSheetDownClosesTheChat() {
        ChatScreen chat = ChatScreen.start();
        final View sheet = chat.get().findViewById(R.id.crisp_sdk_bottomsheet);
        // The drag starts only once the sheet is fully expanded, so its distance is measured from
        // the open position.
        waitUntil("the sheet to open", () -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        final View overlay = chat.get().findViewById(R.id.crisp_sdk_overlay);
        // Touches go to the overlay at mid-width: ten moves of a twelfth of the sheet's height, 20
        // ms apart, carry the finger down about 83% of the sheet before it lifts at 220 ms.
        final float x = sheet.getWidth() / 2f;
        final long down = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, 10 + step * sheet.getHeight() / 12f, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, 10 + 10 * sheet.getHeight() / 12f, 0));
        // Two seconds of main-looper time let the settle animation finish before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(sheet).getState());
        // A hidden sheet finishes the activity; close then destroys it and the closed callback
        // follows.
        assertTrue(chat.get().isFinishing());
        chat.close();
        assertTrue(events.contains("closed"));
    }

    /**
     * The stand-in restarted knows no session: the one it joins replaces the stored one, rows and
     * all.
     */
    @Test
    public void aReplacedSessionShowsOnlyItsOwnRows() throws Exception {
        ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        chat.send("Hello from the old session");
        waitUntil("the confirmed message", () -> countContaining(rows(chat), "Hello from the old session Sent") == 1);
        final String oldSession = ChatDatabase.getInstance().getSessionId();
        chat.close();
        stub.close();
        // A new stub knows none of the old sessions, and the settings URL is pointed at it again
        // before opening.
        stub = StubServer.start();
        stub.setAsSettingsUrl(app);

        ChatScreen replaced = ChatScreen.open(stub, WEBSITE);
        // The stored session id changes because a fresh session was joined; the old session's rows
        // must then vanish, leaving the welcome row first.
        assertNotEquals(oldSession, ChatDatabase.getInstance().getSessionId());
        waitUntil("the old rows to leave", () -> countContaining(rows(replaced), "Hello from the old session") == 0);
        assertTrue(rows(replaced).get(0).endsWith("Hi, how can we help you?"));
        replaced.close();
    }

    /**
     * The composer opens with a joined session only, and what was typed in a closed chat stays
     * there.
     */
    @Test
    public void theComposerWaitsForASessionAndForgetsAClosedChat() throws Exception {
        Crisp.configure(app, "unknown-website");
        ChatScreen unknown = ChatScreen.start();
        // No session is joined for an unknown website, so the header shows retry and both input
        // and send stay disabled.
        waitUntil("the retry", () -> unknown.get().findViewById(R.id.crisp_sdk_header_retry).getVisibility() == View.VISIBLE);
        assertFalse(unknown.get().findViewById(R.id.crisp_sdk_chat_input).isEnabled());
        assertFalse(unknown.get().findViewById(R.id.crisp_sdk_chat_send).isEnabled());
        unknown.close();

        Crisp.configure(app, WEBSITE);
        ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        // The composer is enabled only once a session has joined, hence the wait before typing.
        waitUntil("the composer", () -> chat.get().findViewById(R.id.crisp_sdk_chat_input).isEnabled());
        ((EditText) chat.get().findViewById(R.id.crisp_sdk_chat_input)).setText("a draft left behind ");
        chat.close();
        // The typing state's debounce ends after the chat closed.
        Thread.sleep(1_500);
        // idle then runs anything the debounce posted, so a draft reaching the server would show
        // up before the next screen sends.
        idle();

        ChatScreen next = ChatScreen.open(stub, WEBSITE);
        next.send("After the draft");
        waitUntil("the sent message", () -> stub.get(next.operatorSide).contains("After the draft"));
        // The server holds the new text but must not hold the draft typed in the closed screen.
        assertFalse(stub.get(next.operatorSide).contains("a draft left behind"));
        next.close();
    }

    /**
     * The token set for the user finds their conversation again on a fresh install; another token
     * starts its own.
     */
    @Test
    public void theUsersTokenBringsTheirConversationToAFreshInstall() throws Exception {
        final ChatDatabase storage = ChatDatabase.getInstance();
        // The third argument is the user's token; the same token after local data is cleared leads
        // the stub back to the same session.
        Crisp.configure(app, WEBSITE, "token-ada-001");
        ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        chat.send("Hello from Ada");
        waitUntil("the confirmed message", () -> countContaining(rows(chat), "Hello from Ada Sent") == 1);
        final String adaSession = storage.getSessionId();
        chat.close();

        // The app's data cleared, then the app configures the same user again.
        storage.clearSession();
        Crisp.configure(app, WEBSITE, "token-ada-001");
        ChatScreen reinstalled = ChatScreen.open(stub, WEBSITE);
        waitUntil("the earlier conversation", () -> countContaining(rows(reinstalled), "Hello from Ada") == 1);
        assertEquals(adaSession, storage.getSessionId());
        reinstalled.close();

        storage.clearSession();
        // A different token after a clear must get a new session and none of the first user's
        // rows.
        Crisp.configure(app, WEBSITE, "token-bob-002");
        ChatScreen other = ChatScreen.open(stub, WEBSITE);
        assertNotEquals(adaSession, storage.getSessionId());
        assertEquals(0, countContaining(rows(other), "Hello from Ada"));
        other.close();
    }

    /**
     * A notification of another website's stored session, tapped or handed to openChatbox while
     * the chat is open, brings that session's chat.
     */
    @Test
    public void anotherWebsitesNotificationSwitchesTheOpenChat() throws Exception {
        final ChatDatabase storage = ChatDatabase.getInstance();
        Crisp.configure(app, "stub-website-2");
        // A session for the second website is opened and closed first so that one is stored to
        // switch to.
        ChatScreen.open(stub, "stub-website-2").close();
        final String otherSession = storage.getSessionId();
        Crisp.configure(app, WEBSITE);
        ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        final String firstSession = storage.getSessionId();

        // The extras of the notification's tap intent.
        final Intent tapped = new Intent(app, ChatActivity.class).putExtra("sender", "crisp")
                .putExtra("website_id", "stub-website-2").putExtra("session_id", otherSession);
        // newIntent hands the extras to the running activity, which must switch website, show the
        // welcome row and connect to that session, where the stub reports connected as 1.
        chat.controller.newIntent(tapped);
        waitUntil("the other website's chat", () -> "stub-website-2".equals(storage.getWebsiteId()) && chat.indexOf(ClientUtils.PSEUDO_ID_WELCOME) >= 0
                && stub.get("/operator/stub-website-2/sessions/" + otherSession).contains("\"connected\":1"));
        assertEquals(otherSession, storage.getSessionId());

        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // putExtra changes tapped itself, so the intent now names the first website and session;
        // openChatbox must return true and start an activity, whose intent is fed to the open chat
        // the same way.
        assertTrue(CrispNotificationClient.openChatbox(host, tapped.putExtra("website_id", WEBSITE).putExtra("session_id", firstSession)));
        chat.controller.newIntent(shadowOf(host).getNextStartedActivity());
        waitUntil("the first website's chat", () -> WEBSITE.equals(storage.getWebsiteId()) && firstSession.equals(storage.getSessionId())
                && stub.get(chat.operatorSide).contains("\"connected\":1"));
        chat.close();
    }

    // Helpers

    /**
     * Each row of the message list as shown: its texts joined by spaces, time left out.
     */
    private static List<String> rows(ChatScreen chat) {
        // Every position is bound through the screen's adapter, so rows off screen are read too;
        // trim drops the trailing space left by the joined texts.
        final ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < chat.adapter().getItemCount(); i++) {
            final StringBuilder row = new StringBuilder();
            appendTexts(chat.bind(i).itemView, row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void appendTexts(View view, StringBuilder row) {
        // The meta view is a TextView too, so the first branch excludes it by id before the second
        // handles it; the order of these checks matters.
        if (view instanceof TextView && view.getId() != R.id.crisp_sdk_message_meta) {
            row.append(((TextView) view).getText()).append(' ');
        } else if (view.getId() == R.id.crisp_sdk_message_meta) {
            // "<time> · <state>": only the state is kept
            final String meta = ((TextView) view).getText().toString();
            // For "12:30 · Sent" the separator is at 5 and the substring from 8 keeps "Sent"; a
            // meta with no separator adds nothing, so a time alone never enters the row.
            final int separator = meta.lastIndexOf(" · ");
            if (separator >= 0) {
                row.append(meta.substring(separator + 3)).append(' ');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    private boolean hasEvent(String kind, String text) {
        for (String event : events) {
            // Matching the kind followed by a space keeps one kind from matching an entry of
            // another whose tag merely starts the same way.
            if (event.startsWith(kind + " ") && event.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts rows holding the text anywhere, so a short pattern matches inside a longer row; tests
     * rely on exact counts of 0 or 1.
     */
    private static int countContaining(List<String> rows, String text) {
        int count = 0;
        for (String row : rows) {
            if (row.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
