package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.testing.StubServer;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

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
        final ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("im.crisp.client.SETTINGS_URL", stub.getSettingsUrl());
        Crisp.configure(app, WEBSITE);
    }

    @Test
    public void searchesTheHelpdeskAskedBeforeTheChatOpened() throws Exception {
        Crisp.searchHelpdesk(app);
        final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        final View helpdesk = chat.get().findViewById(R.id.crisp_sdk_helpdesk);
        final LinearLayout results = chat.get().findViewById(R.id.crisp_sdk_helpdesk_results);
        waitUntil("the helpdesk with every article", () -> helpdesk.getVisibility() == View.VISIBLE && results.getChildCount() == 4);
        assertEquals(View.GONE, chat.get().findViewById(R.id.crisp_sdk_chat_messages).getVisibility());

        ((EditText) chat.get().findViewById(R.id.crisp_sdk_helpdesk_search)).setText("password");
        waitUntil("the article found", () -> results.getChildCount() == 1);
        final TextView suggestion = chat.get().findViewById(R.id.crisp_sdk_helpdesk_suggestion);
        waitUntil("the suggestion", () -> suggestion.getVisibility() == View.VISIBLE);
        assertEquals("Search for “How to reset your password”", suggestion.getText().toString());

        results.getChildAt(0).performClick();
        assertOpened(chat, "https://help.shop.example.test/en/article/reset-password/");

        Crisp.openHelpdeskArticle(app, "track-order", "en");
        idle();
        assertOpened(chat, "https://help.shop.example.test/en/article/track-order/");

        chat.get().findViewById(R.id.crisp_sdk_helpdesk_close).performClick();
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.crisp_sdk_chat_messages).getVisibility());
        chat.pause().stop().destroy();
        idle();
    }

    @Test
    public void answersTheContactGameAndFeedbackPrompts() throws Exception {
        final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        final RecyclerView list = chat.get().findViewById(R.id.crisp_sdk_chat_messages);
        final MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        waitUntil("the session", () -> ChatDatabase.getInstance().getSession() != null && indexOf(adapter, ClientUtils.PSEUDO_ID_1) >= 0
                && get("/operator/" + WEBSITE + "/sessions").contains(String.valueOf(ChatDatabase.getInstance().getSessionId())));
        final String operatorSide = "/operator/" + WEBSITE + "/sessions/" + ChatDatabase.getInstance().getSessionId();

        // The first message makes the website ask for the user's contact.
        ((EditText) chat.get().findViewById(R.id.crisp_sdk_chat_input)).setText("Hello");
        chat.get().findViewById(R.id.crisp_sdk_chat_send).performClick();
        waitUntil("the contact prompt", () -> indexOf(adapter, ClientUtils.PSEUDO_ID_2) >= 0);
        View prompt = bind(list, adapter, ClientUtils.PSEUDO_ID_2);
        final EditText contact = prompt.findViewById(R.id.crisp_sdk_prompt_input);
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.setText("not-an-email");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        assertNotNull(contact.getError());
        contact.setText("ada@example.test");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the stored email", () -> get(operatorSide).contains("\"email\":\"ada@example.test\""));
        waitUntil("the contact prompt to leave", () -> indexOf(adapter, ClientUtils.PSEUDO_ID_2) < 0);
        assertFalse(get(operatorSide).contains("not-an-email"));

        // A minute without reply offers the game (the bus's timer task, run now); declining removes it.
        final Field possibleTask = EventBus.class.getDeclaredField("possibleTask");
        possibleTask.setAccessible(true);
        waitUntil("the game timer", () -> getField(possibleTask) != null);
        ((TimerTask) getField(possibleTask)).run();
        waitUntil("the game offer", () -> indexOf(adapter, ClientUtils.PSEUDO_ID_4) >= 0);
        bind(list, adapter, ClientUtils.PSEUDO_ID_4).findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the game offer to leave", () -> indexOf(adapter, ClientUtils.PSEUDO_ID_4) < 0);

        // The team asks for feedback; rating it reaches the stand-in and closes the chat.
        stub.post(operatorSide + "/feedback", "{}");
        waitUntil("the feedback request", () -> indexOf(adapter, ClientUtils.PSEUDO_ID_5) >= 0);
        prompt = bind(list, adapter, ClientUtils.PSEUDO_ID_5);
        assertEquals("How was this conversation?", ((TextView) prompt.findViewById(R.id.crisp_sdk_prompt_text)).getText().toString());
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the rating at the stand-in", () -> get(operatorSide).contains("\"feedback\":\"rate\""));
        waitUntil("the chat to close", () -> chat.get().isFinishing());
        chat.pause().stop().destroy();
        idle();
    }

    // Helpers

    private void assertOpened(ActivityController<ChatActivity> chat, String url) {
        final Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static int indexOf(MessageAdapter adapter, long id) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getMessages().get(i).getFingerprint() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row of the message as the list shows it.
     */
    private static View bind(RecyclerView list, MessageAdapter adapter, long id) {
        final int position = indexOf(adapter, id);
        assertTrue(position >= 0);
        final MessageViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String get(String path) {
        try {
            return stub.get(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object getField(Field field) {
        try {
            return field.get(EventBus.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Also run after a chat closes: the bus's posted stop then closes the socket, so the next test
     * connects afresh.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
