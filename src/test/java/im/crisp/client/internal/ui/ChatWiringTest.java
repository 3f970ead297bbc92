/*
 * One StubServer is started for the whole class and shared by every test, while each test points
 * the settings URL at it again and reconfigures the website before opening its chat. The tests
 * check server replies wired back to the screen: a refused email bringing the contact prompt back
 * with an error, a session reset closing the screen and purging at the server, and a failed
 * message sent again on tap. send waits until the server's operator view holds the text, so later
 * steps start with it delivered.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static im.crisp.client.testing.Waits.waitUntil;

import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.message.MessageCallback;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.testing.ChatScreen;
import im.crisp.client.testing.StubServer;

/**
 * The chat screen's wiring to the bus and the connection, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWiringTest {

    private static final String WEBSITE = "stub-website-1";

    /**
     * Shared by all tests, so sessions from earlier tests may remain on it; each test reads only
     * its own session through chat.operatorSide.
     */
    private static StubServer stub;
    private ChatScreen chat;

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
        stub.setAsSettingsUrl(RuntimeEnvironment.getApplication());
        Crisp.configure(RuntimeEnvironment.getApplication(), WEBSITE);
    }

    @Test
    public void theServersInvalidEmailAnswerBringsTheContactPromptBack() throws Exception {
        chat = ChatScreen.open(stub, WEBSITE);
        send("Hello");
        // The contact prompt row appears after the first message; bindRow binds the row with that
        // pseudo id so its views can be used.
        waitUntil("the contact prompt", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) >= 0);
        View prompt = chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY);
        // Accepted on the device, refused by the server (its top-level domain is not letters).
        ((EditText) prompt.findViewById(R.id.crisp_sdk_prompt_input)).setText("ada@example.c0m");
        prompt.findViewById(R.id.crisp_sdk_prompt_primary).performClick();
        // Both must hold: the prompt row is back and the stored session marks the email invalid.
        waitUntil("the prompt back", () -> chat.indexOf(ClientUtils.PSEUDO_ID_IDENTITY) >= 0
                && ChatDatabase.getInstance().getSession().getSession().isEmailInvalid());
        // Bound again so the check reads the row as shown now, not the view from before the
        // refusal.
        prompt = chat.bindRow(ClientUtils.PSEUDO_ID_IDENTITY);
        assertNotNull(((EditText) prompt.findViewById(R.id.crisp_sdk_prompt_input)).getError());
        // The server keeps the email null, so the refused address was not stored there.
        assertTrue(stub.get(chat.operatorSide).contains("\"email\":null"));
        chat.close();
    }

    @Test
    public void resettingTheLoadedSessionPurgesItAndClosesTheChat() throws Exception {
        chat = ChatScreen.open(stub, WEBSITE);
        send("Hello");
        // Reset while the chat is open: the screen must finish, the stored session id become null,
        // and the old session's operator path receive session:purge.
        Crisp.resetChatSession(RuntimeEnvironment.getApplication());
        waitUntil("the chat to close", () -> chat.get().isFinishing());
        assertNull(ChatDatabase.getInstance().getSessionId());
        waitUntil("the purge at the stand-in", () -> stub.get(chat.operatorSide).contains("\"session:purge\""));
        chat.close();
    }

    @Test
    public void aFailedMessageTappedIsSentAgain() throws Exception {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage lost = ChatMessage.createFromCallback(new MessageCallback(new TextContent("Lost on the way")));
        // Both calls must succeed for the setup to hold; the message is saved and then updated
        // with false before the chat opens, giving the row the tap acts on.
        assertTrue(storage.saveMessage(lost) && storage.updateMessage(lost, false) != null);
        chat = ChatScreen.open(stub, WEBSITE);
        final long id = lost.getFingerprint();
        chat.bindRow(id).performClick();
        // Confirmed only when storage shows the message neither failed nor still delivering; the
        // adapter's copy is then checked as well so the shown row agrees.
        waitUntil("the confirmation", () -> !storage.getMessage(id).isDeliveryFailed() && !storage.getMessage(id).isDelivering());
        assertFalse(chat.adapter().getMessages().get(chat.indexOf(id)).isDeliveryFailed());
        assertTrue(stub.get(chat.operatorSide).contains("Lost on the way"));
        chat.close();
    }

    // Helpers

    private void send(String text) {
        chat.send(text);
        // Waits until the server's operator view holds the text, so the next step starts after
        // delivery.
        waitUntil("the sent message", () -> stub.get(chat.operatorSide).contains(text));
    }
}
