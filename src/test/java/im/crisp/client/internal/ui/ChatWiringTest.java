package im.crisp.client.internal.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.message.MessageCallback;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.testing.StubServer;

import java.util.function.BooleanSupplier;

/**
 * The chat screen's wiring to the bus and the connection, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWiringTest {

    private static final String WEBSITE = "stub-website-1";

    private static StubServer stub;
    private ActivityController<ChatActivity> chat;
    private MessageAdapter adapter;
    private String operatorSide;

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
        final Application app = RuntimeEnvironment.getApplication();
        final ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("im.crisp.client.SETTINGS_URL", stub.getSettingsUrl());
        Crisp.configure(app, WEBSITE);
    }

    @Test
    public void theServersInvalidEmailAnswerBringsTheContactPromptBack() throws Exception {
        open();
        send("Hello");
        waitUntil("the contact prompt", () -> indexOf(ClientUtils.PSEUDO_ID_2) >= 0);
        View prompt = bind(ClientUtils.PSEUDO_ID_2);
        // Accepted on the device, refused by the server (its top-level domain is not letters).
        ((EditText) prompt.findViewById(R.id.crisp_sdk_prompt_input)).setText("ada@example.c0m");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        waitUntil("the prompt back", () -> indexOf(ClientUtils.PSEUDO_ID_2) >= 0
                && ChatDatabase.getInstance().getSession().getSession().isEmailInvalid());
        prompt = bind(ClientUtils.PSEUDO_ID_2);
        assertNotNull(((EditText) prompt.findViewById(R.id.crisp_sdk_prompt_input)).getError());
        assertTrue(stub.get(operatorSide).contains("\"email\":null"));
        close();
    }

    @Test
    public void resettingTheLoadedSessionPurgesItAndClosesTheChat() throws Exception {
        open();
        send("Hello");
        Crisp.resetChatSession(RuntimeEnvironment.getApplication());
        waitUntil("the chat to close", () -> chat.get().isFinishing());
        assertNull(ChatDatabase.getInstance().getSessionId());
        waitUntil("the purge at the stand-in", () -> get(operatorSide).contains("\"session:purge\""));
        close();
    }

    @Test
    public void aFailedMessageTappedIsSentAgain() throws Exception {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage lost = ChatMessage.createFromCallback(new MessageCallback(new TextContent("Lost on the way")));
        assertTrue(storage.saveMessage(lost) && storage.updateMessage(lost, false) != null);
        open();
        final long id = lost.getFingerprint();
        bind(id).performClick();
        waitUntil("the confirmation", () -> !storage.getMessage(id).isDeliveryFailed() && !storage.getMessage(id).isDelivering());
        assertFalse(adapter.getMessages().get(indexOf(id)).isDeliveryFailed());
        assertTrue(get(operatorSide).contains("Lost on the way"));
        close();
    }

    // Helpers

    private void open() throws Exception {
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        adapter = (MessageAdapter) ((RecyclerView) chat.get().findViewById(R.id.crisp_sdk_chat_messages)).getAdapter();
        waitUntil("the session", () -> ChatDatabase.getInstance().getSession() != null && indexOf(ClientUtils.PSEUDO_ID_1) >= 0
                && get("/operator/" + WEBSITE + "/sessions").contains(String.valueOf(ChatDatabase.getInstance().getSessionId())));
        operatorSide = "/operator/" + WEBSITE + "/sessions/" + ChatDatabase.getInstance().getSessionId();
    }

    private void send(String text) throws Exception {
        ((EditText) chat.get().findViewById(R.id.crisp_sdk_chat_input)).setText(text);
        chat.get().findViewById(R.id.crisp_sdk_chat_send).performClick();
        waitUntil("the sent message", () -> get(operatorSide).contains(text));
    }

    private void close() {
        chat.pause().stop().destroy();
        idle();
    }

    private int indexOf(long id) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getMessages().get(i).getFingerprint() == id) {
                return i;
            }
        }
        return -1;
    }

    private View bind(long id) {
        final int position = indexOf(id);
        assertTrue(position >= 0);
        final RecyclerView list = chat.get().findViewById(R.id.crisp_sdk_chat_messages);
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
