/*
 * Checks that CrispNotificationService sends a new push token to the server only once a session is
 * loaded. A token handed over before connecting must never appear in the session record, while one
 * handed over after the connection must. The EventBus is registered on the ChatStateHolder to open
 * the connection and unregistered at the end. The test then waits for the disconnection so no live
 * socket is left for later tests.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static im.crisp.client.testing.Waits.waitUntil;
import static im.crisp.client.testing.Waits.withHolder;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.notification.CrispNotificationService;
import im.crisp.client.internal.bus.ChatStateHolder;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.testing.StubServer;

/**
 * The push service hands a new token over as the push service would; the server stand-in keeps
 * what it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewTokenReachesTheServerOnlyWhileASessionIsLoaded() throws Exception {
        try (StubServer stub = StubServer.start()) {
            stub.setAsSettingsUrl(context);
            // Gives a fresh database and an unloaded session, as CrispTest's setUp does.
            CrispTest.newDatabase(context);
            Crisp.setAppContext(context);
            Crisp.onSocketDisconnected();
            Crisp.configure(context, "stub-website-1");
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            CrispNotificationService service = Robolectric.setupService(CrispNotificationService.class);

            // No session is loaded yet, so this token must not reach the server.
            service.onNewToken("token-before-session");
            // Registering the EventBus as observer starts the connection that the wait below
            // depends on.
            withHolder(holder -> holder.register(EventBus.getInstance()));
            waitUntil("the connection", ChatStateHolder::isConnected);
            service.onNewToken("token-with-session");

            // The session id is read from the database once the connection is up.
            String path = "/operator/stub-website-1/sessions/" + ChatDatabase.getInstance().getSessionId();
            // Polls the server's session record until the second token shows up; only then is it
            // meaningful to check that the first is absent.
            waitUntil("the token", () -> stub.get(path).contains("token-with-session"));
            assertFalse(stub.get(path).contains("token-before-session"));
            withHolder(holder -> holder.unregister(EventBus.getInstance()));
            // Waits for the socket to close so the connection does not carry into later tests.
            waitUntil("the disconnection", () -> !ChatStateHolder.isConnected());
        }
    }
}
