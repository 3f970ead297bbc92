package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static im.crisp.client.testing.Waits.idle;
import static im.crisp.client.testing.Waits.waitUntil;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.testing.ChatScreen;
import im.crisp.client.testing.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;

/**
 * The helpdesk and the chat's own prompts in ChatActivity, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskAndPromptsTest {

    private static final String WEBSITE = "stub-website-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    @Before
    public void setUp() {
        stub.setAsSettingsUrl(app);
        Crisp.configure(app, WEBSITE);
        // Each test starts a session of its own: a given contact ends the prompt for a session.
        Crisp.resetChatSession(app);
    }

    @Test
    public void searchesTheHelpdeskAskedBeforeTheChatOpened() throws Exception {
        // The search is asked for before any ChatActivity exists, so the test checks that the
        // activity picks it up on start and opens on the helpdesk instead of the message list.
        Crisp.searchHelpdesk(app);
        final ChatScreen chat = ChatScreen.start();
        final View helpdesk = chat.get().findViewById(R.id.crisp_sdk_helpdesk);
        final LinearLayout results = chat.get().findViewById(R.id.crisp_sdk_helpdesk_results);
        waitUntil("the helpdesk with every article", () -> helpdesk.getVisibility() == View.VISIBLE && results.getChildCount() == 4);
        // While the helpdesk is up, the message list is GONE.
        assertEquals(View.GONE, chat.get().findViewById(R.id.crisp_sdk_chat_messages).getVisibility());

        ((EditText) chat.get().findViewById(R.id.crisp_sdk_helpdesk_search)).setText("password");
        // Typing "password" narrows the rows to the one matching article, and the suggestion line
        // then quotes that article's title.
        waitUntil("the article found", () -> results.getChildCount() == 1);
        final TextView suggestion = chat.get().findViewById(R.id.crisp_sdk_helpdesk_suggestion);
        waitUntil("the suggestion", () -> suggestion.getVisibility() == View.VISIBLE);
        assertEquals("Search for “How to reset your password”", suggestion.getText().toString());

        // Tapping a result must start an ACTION_VIEW intent for the article's page; assertOpened
        // takes the next intent the activity started.
        results.getChildAt(0).performClick();
        assertOpened(chat, "https://help.shop.example.test/en/article/reset-password/");

        // The public API opens an article by slug and locale while the panel is showing; idle runs
        // the posted work so the intent exists before assertOpened reads it.
        Crisp.openHelpdeskArticle(app, "track-order", "en");
        idle();
        assertOpened(chat, "https://help.shop.example.test/en/article/track-order/");

        // Closing the helpdesk brings the message list back.
        chat.get().findViewById(R.id.crisp_sdk_helpdesk_close).performClick();
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.crisp_sdk_chat_messages).getVisibility());
        // Destroying the activity lets the bus drop the connection, so the next test connects
        // afresh.
        chat.close();
    }

    @Test
    public void answersTheContactGameAndFeedbackPrompts() throws Exception {
        final ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        final String operatorSide = chat.operatorSide;

        // The first message makes the website ask for the user's contact.
        chat.send("Hello");
        // The prompt is a pseudo-message in the adapter, found by its fixed fingerprint
        // PSEUDO_ID_IDENTITY.
        waitUntil("the contact prompt", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) >= 0);
        // Switching to the phone is kept with the session; then back to the email.
        chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY).findViewById(R.id.crisp_sdk_prompt_secondary).performClick();
        // Each check calls bindRow again because it builds a fresh holder from the adapter's
        // current data; the phone variant is recognised by its TYPE_CLASS_PHONE input type.
        waitUntil("the phone asked", () -> ((EditText) chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY)
                .findViewById(R.id.crisp_sdk_prompt_input)).getInputType() == InputType.TYPE_CLASS_PHONE);
        // The choice is kept in the stored session's identity intent, not only in the prompt's
        // view.
        assertEquals(SessionState.Intent.Identity.PHONE, ChatDatabase.getInstance().getSession().getSession().getIdentity());
        // A second tap on the same button switches back to the email variant.
        chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY).findViewById(R.id.crisp_sdk_prompt_secondary).performClick();
        waitUntil("the email asked", () -> ((EditText) chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY)
                .findViewById(R.id.crisp_sdk_prompt_input)).getInputType() != InputType.TYPE_CLASS_PHONE);
        // Rebound after the switch so the input is the email variant's.
        View prompt = chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY);
        final EditText contact = prompt.findViewById(R.id.crisp_sdk_prompt_input);
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.setText("not-an-email");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        assertNotNull(contact.getError());
        contact.setText("ada@example.test");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the stored email", () -> stub.get(operatorSide).contains("\"email\":\"ada@example.test\""));
        // Once the email is accepted, the identity pseudo-message is removed from the list.
        waitUntil("the contact prompt to leave", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) < 0);
        assertFalse(stub.get(operatorSide).contains("not-an-email"));

        // A minute without reply offers the game (the bus's timer task, run now); declining removes it.
        final Field possibleTask = EventBus.class.getDeclaredField("possibleTask");
        possibleTask.setAccessible(true);
        // The task is scheduled on the bus's own threads, so it may still be null here; polling
        // avoids a null cast.
        waitUntil("the game timer", () -> getField(possibleTask) != null);
        ((TimerTask) getField(possibleTask)).run();
        waitUntil("the game offer", () -> chat.indexOf(ClientUtils.PSEUDO_ID_GAME) >= 0);
        chat.bindRow(ClientUtils.PSEUDO_ID_GAME).findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the game offer to leave", () -> chat.indexOf(ClientUtils.PSEUDO_ID_GAME) < 0);

        // The team asks for feedback; rating it reaches the stand-in and closes the chat.
        stub.post(operatorSide + "/feedback", "{}");
        // The team's feedback request shows up as its own pseudo-message row.
        waitUntil("the feedback request", () -> chat.indexOf(ClientUtils.PSEUDO_ID_FEEDBACK) >= 0);
        prompt = chat.bindRow(ClientUtils.PSEUDO_ID_FEEDBACK);
        assertEquals("How was this conversation?", ((TextView) prompt.findViewById(R.id.crisp_sdk_prompt_text)).getText().toString());
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the rating at the stand-in", () -> stub.get(operatorSide).contains("\"feedback\":\"rate\""));
        // isFinishing, not destroyed, because the controller has not run destroy yet; close still
        // takes the activity through its lifecycle.
        waitUntil("the chat to close", () -> chat.get().isFinishing());
        chat.close();
    }

    @Test
    public void theContactPromptEndsWithAnEmailTheServerTakes() throws Exception {
        final ChatScreen chat = ChatScreen.open(stub, WEBSITE);
        chat.send("Hello");
        waitUntil("the contact prompt", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) >= 0);
        // This address passes no final check: the wait below requires the prompt to be listed
        // again with an error on its input.
        answerContact(chat, "ada@example.123");
        waitUntil("the refused address asked again", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) >= 0
                && ((EditText) chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY).findViewById(R.id.crisp_sdk_prompt_input)).getError() != null);
        answerContact(chat, "ada@example.test");
        waitUntil("the stored email", () -> stub.get(chat.operatorSide).contains("\"email\":\"ada@example.test\""));
        // idle drains any posted work before asserting the prompt stayed gone.
        idle();
        assertEquals(-1, chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY));
        chat.close();

        // A second chat in the same test, so setUp's reset has not run; the contact stored above
        // should keep a new message from bringing the prompt back.
        final ChatScreen rejoined = ChatScreen.open(stub, WEBSITE);
        rejoined.send("Hello again");
        waitUntil("the message at the stand-in", () -> stub.get(rejoined.operatorSide).contains("Hello again"));
        idle();
        assertEquals(-1, rejoined.indexOf(ClientUtils.PSEUDO_ID_IDENTITY));
        rejoined.close();
    }

    /**
     * The reply alert waits for the team's reply; the new-messages notice shows for the team's
     * messages below the rows the user scrolled back to, and goes at the bottom.
     */
    @Test
    public void theReplyAlertAndTheNewMessagesNoticeFollowTheTeam() throws Exception {
        // This website has no wait-time game: the chat waits for the reply.
        Crisp.configure(app, "stub-website-2");
        // Opens with the second website id, matching the configure call just above, which
        // overrides setUp's.
        final ChatScreen chat = ChatScreen.open(stub, "stub-website-2");
        final View notice = chat.get().findViewById(R.id.crisp_sdk_chat_new_messages);
        chat.send("Hello");
        // The user's message with no reply yet lists the reply alert; the notice stays GONE
        // because nothing new is below the visible rows.
        waitUntil("the reply alert", () -> chat.indexOf(ClientUtils.PSEUDO_ID_REPLY) >= 0);
        idle();
        assertEquals(View.GONE, notice.getVisibility());

        // Twelve replies make the list long enough that scrolling to the top leaves the newest
        // rows out of view, which the notice check later needs.
        for (int i = 1; i <= 12; i++) {
            stub.post(chat.operatorSide + "/message", "{\"type\":\"text\",\"content\":\"Reply " + i + "\"}");
        }
        // teamMessages excludes the user's and pseudo rows, so the welcome message and the alert
        // are not counted.
        waitUntil("the replies", () -> teamMessages(chat) == 12);
        // The first team reply removes the reply alert.
        assertEquals(-1, chat.indexOf(ClientUtils.PSEUDO_ID_REPLY));
        // The replies arrived while the list was at its bottom, so no notice.
        assertEquals(View.GONE, notice.getVisibility());

        final RecyclerView list = chat.get().findViewById(R.id.crisp_sdk_chat_messages);
        list.scrollToPosition(0);
        // idleFor advances the paused looper's clock so the scroll and its callbacks settle before
        // new rows arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The feedback request lands below the visible rows but is a pseudo-message, so the notice
        // must stay GONE; only team messages raise it.
        stub.post(chat.operatorSide + "/feedback", "{}");
        waitUntil("the feedback request", () -> chat.indexOf(ClientUtils.PSEUDO_ID_FEEDBACK) >= 0);
        idle();
        assertEquals(View.GONE, notice.getVisibility());
        stub.post(chat.operatorSide + "/message", "{\"type\":\"text\",\"content\":\"Below\"}");
        // The thirteenth team message, arriving below while the list is scrolled up, raises the
        // notice.
        waitUntil("the new-messages notice", () -> teamMessages(chat) == 13 && notice.getVisibility() == View.VISIBLE);

        // Scrolls to the adapter's last position; the two seconds of looper time let the smooth
        // scroll finish.
        list.smoothScrollToPosition(chat.adapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Reaching the bottom hides the notice again.
        waitUntil("the notice to go", () -> notice.getVisibility() == View.GONE);
        chat.close();
    }

    // Helpers

    private static int teamMessages(ChatScreen chat) {
        // Counts rows neither from the user nor pseudo-messages, as decided by
        // ChatFragment.isFromUser and ClientUtils.isPseudoMessage.
        int count = 0;
        for (ChatMessage message : chat.adapter().getMessages()) {
            if (!ChatFragment.isFromUser(message) && !ClientUtils.isPseudoMessage(message)) {
                count++;
            }
        }
        return count;
    }

    private static void answerContact(ChatScreen chat, String value) {
        // Rebinds the row on every call so the input belongs to the prompt as currently listed;
        // bindRow fails the test if the prompt is not listed.
        final View prompt = chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY);
        ((EditText) prompt.findViewById(R.id.crisp_sdk_prompt_input)).setText(value);
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
    }

    private void assertOpened(ChatScreen chat, String url) {
        // getNextStartedActivity takes the recorded intents in turn, so successive calls check
        // successive openings; it gives null when none was started, which fails assertNotNull.
        final Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static Object getField(Field field) {
        try {
            // Reads the field from the EventBus singleton; the checked exception becomes an
            // AssertionError so the waitUntil lambdas need not declare it.
            return field.get(EventBus.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
