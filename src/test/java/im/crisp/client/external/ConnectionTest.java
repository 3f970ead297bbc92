/*
 * Drives the real SDK connection against one StubServer shared by all tests. Configure starts a
 * settings fetch over HTTP, and a Recorder registered on the ChatStateHolder collects every event
 * and error that follows. The success test waits in turn for the settings, the joined session, a
 * sent message found in the server's session record, and an operator message posted through the
 * server. The failure test checks that an unknown website yields a ChatInitException and no
 * events. Each test points the settings URL at the server before configuring and unregisters its
 * Recorder afterwards.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static im.crisp.client.testing.Waits.idle;
import static im.crisp.client.testing.Waits.waitUntil;
import static im.crisp.client.testing.Waits.withHolder;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.bus.ChatStateHolder;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.error.ChatInitException;
import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.events.MessageSend;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.testing.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection against the chat server stand-in: settings over HTTP, then the socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionTest {

    /**
     * Static so one server and one port serve every test; it is opened before the first test and
     * closed after the last.
     */
    private static StubServer stub;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new Recorder per test, since JUnit builds a fresh instance of the class for each test
     * method.
     */
    private final Recorder recorder = new Recorder();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    @Before
    public void pointSettingsAtStub() {
        // Runs before every configure so the settings fetch of each test reaches this server.
        stub.setAsSettingsUrl(context);
        Crisp.setAppContext(context);
    }

    @After
    public void unregister() {
        // Detaches the recorder from the shared holder so events of the next test's connection
        // never land in it.
        withHolder(holder -> holder.unregister(recorder));
        idle();
    }

    @Test
    public void joinsSessionSendsAndReceivesMessages() throws Exception {
        Crisp.configure(context, "stub-website-1");
        withHolder(holder -> holder.register(recorder));

        // await polls until an event of the given type has arrived and returns the first one;
        // SettingsEvent carries what the HTTP fetch returned.
        final SettingsEvent settings = recorder.await(SettingsEvent.class);
        assertEquals("stub-website-1", settings.getWebsiteId());
        // The socket URL in the settings carries the server's port, so the socket goes to the same
        // server as the HTTP fetch.
        assertEquals(stub.getPort(), settings.getSocketUrl().getPort());
        // This session id builds the server paths used below for both checking and posting.
        final String sessionId = recorder.await(SessionJoinedEvent.class).getSessionId();
        assertTrue(ChatStateHolder.isConnected());
        // The socket's log bridge also takes a record without a logger name.
        java.util.logging.Logger.getAnonymousLogger().warning("no logger name");

        // Dispatches a text message for the joined session; the send completes asynchronously,
        // hence the await for MessageSentEvent.
        withHolder(holder -> holder.dispatch(MessageSend.of(new TextContent("Hello"), sessionId)));
        final ChatMessage sent = recorder.await(MessageSentEvent.class).toChatMessage();
        assertEquals("Hello", ((TextContent) sent.getContent()).getText());
        // The server's session record must hold the sent message's fingerprint, which shows the
        // message reached the server and not only the local bus.
        assertTrue(stub.get("/operator/stub-website-1/sessions/" + sessionId)
                .contains("\"fingerprint\":" + sent.getFingerprint()));

        // Posting as operator on the server must come back over the socket as a
        // MessageReceivedEvent whose sender is OPERATOR.
        stub.post("/operator/stub-website-1/sessions/" + sessionId + "/message",
                "{\"type\":\"text\",\"content\":\"Hi, Ada here\"}");
        final ChatMessage received = recorder.await(MessageReceivedEvent.class).toChatMessage();
        assertEquals("Hi, Ada here", ((TextContent) received.getContent()).getText());
        assertEquals(ChatMessage.MessageSender.OPERATOR, received.getFrom());
    }

    @Test
    public void unknownWebsiteEndsInSettingsFailure() {
        Crisp.configure(context, "unknown-website");
        withHolder(holder -> holder.register(recorder));

        // The error arrives asynchronously from the failed settings fetch, so the test polls for
        // it with a label shown on timeout.
        waitUntil("the error", () -> !recorder.errors.isEmpty());
        final Throwable error = recorder.errors.get(0);
        assertTrue(error instanceof ChatInitException);
        // The settings failure arrives as a CrispException wrapped in a ChatInitException.
        assertTrue(error.getCause() instanceof CrispException);
        // Not even a SettingsEvent reaches the recorder when the settings fail.
        assertTrue(recorder.events.isEmpty());
    }

    // Helpers

    private static final class Recorder implements ChatStateHolder.Observer {

        /**
         * Events in arrival order; await returns the first match, so a later event of the same
         * type is never the one returned.
         */
        final List<BaseEvent> events = new ArrayList<>();

        final List<Throwable> errors = new ArrayList<>();

        <T extends BaseEvent> T await(Class<T> type) {
            // Waits through waitUntil, labelled with the type's simple name, until some event is
            // an instance of the type, then casts the first such event.
            waitUntil(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
            return type.cast(events.stream().filter(type::isInstance).findFirst().get());
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onError(@NonNull Throwable error) {
            // Only errors and events are recorded; onStart and onStop are ignored.
            errors.add(error);
        }

        @Override
        public void onEvent(@NonNull BaseEvent event) {
            events.add(event);
        }
    }
}
