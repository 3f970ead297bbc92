package im.crisp.client.external;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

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

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
            ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
            info.metaData = new Bundle();
            info.metaData.putString("im.crisp.client.SETTINGS_URL", stub.getSettingsUrl());
            CrispTest.newDatabase(context);
            Crisp.setAppContext(context);
            Crisp.onSocketDisconnected();
            Crisp.configure(context, "stub-website-1");
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            CrispNotificationService service = Robolectric.setupService(CrispNotificationService.class);

            service.onNewToken("token-before-session");
            withHolder(holder -> holder.register(EventBus.getInstance()));
            idleUntil(ChatStateHolder::isConnected);
            service.onNewToken("token-with-session");

            String path = "/operator/stub-website-1/sessions/" + ChatDatabase.getInstance().getSessionId();
            idleUntil(() -> get(stub, path).contains("token-with-session"));
            assertFalse(get(stub, path).contains("token-before-session"));
            withHolder(holder -> holder.unregister(EventBus.getInstance()));
            idleUntil(() -> !ChatStateHolder.isConnected());
        }
    }

    private static String get(StubServer stub, String path) {
        try {
            return stub.get(path);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private interface HolderAction {
        void run(ChatStateHolder holder);
    }

    private static void withHolder(HolderAction action) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {
            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                action.run(stateHolder);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                throw new AssertionError(error);
            }
        });
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out");
    }
}
