/*
 * Tests CrispNotificationClient through CrispNotificationService with push payloads built as
 * string maps. A push from sender crisp for a stored website and session posts one notification,
 * which later pushes replace; any other sender, session or website posts nothing. Each test gets a
 * fresh ChatDatabase, the notification permission and a launcher activity for the notification's
 * back stack. Channel creation is checked once Firebase is initialized with registrars declared as
 * a merged manifest would declare them. The notification's last intent is handed to openChatbox to
 * check that it switches the stored website and starts ChatActivity.
 */
package im.crisp.client.external.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.CrispTest;
import im.crisp.client.internal.data.ChatDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private ChatDatabase database;

    private CrispNotificationService service;

    /**
     * Builds the data map a push carries; the title is fixed, while sender, website, session and
     * body vary between tests.
     */
    private static Map<String, String> push(String sender, String websiteId, String sessionId, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", sender);
        data.put("website_id", websiteId);
        data.put("session_id", sessionId);
        data.put("title", "Ann");
        data.put("body", body);
        return data;
    }

    private void receive(Map<String, String> data) {
        // Wraps the map in a RemoteMessage, which the builder cannot create without a destination,
        // and hands it to the service as Firebase delivery would.
        service.onMessageReceived(new RemoteMessage.Builder("crisp@fcm.googleapis.com").setData(data).build());
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        database = CrispTest.newDatabase(context);
        Crisp.onSocketDisconnected();
        // Without this permission, notifications are not posted on Android 13 and above.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The app's launcher activity, which the notification's back stack starts from.
        ComponentName launcher = new ComponentName(context, "im.crisp.client.example.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers an activity with a MAIN/LAUNCHER filter so the package manager can resolve the
        // launcher.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        service = Robolectric.setupService(CrispNotificationService.class);
    }

    @Test
    public void aPushForTheStoredSessionPostsOneNotificationThatTheNextReplaces() {
        CrispTest.saveSession(database, "website-1", "session-1");

        // Both pushes target the same website and session, so they share one notification.
        receive(push("crisp", "website-1", "session-1", "Hello"));
        receive(push("crisp", "website-1", "session-1", "Are you there?"));

        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        // One notification means the second push replaced the first rather than adding another.
        assertEquals(1, notifications.size());
        // The text shows the newest body, preceded by an ellipsis line that stands for the earlier
        // message.
        assertEquals("[\u2026]\nAre you there?", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushOfAnotherSenderOrAnUnknownSessionPostsNone() {
        CrispTest.saveSession(database, "website-1", "session-1");

        // Wrong sender, then an unknown session, then an unknown website: each must be ignored.
        receive(push("other", "website-1", "session-1", "Hello"));
        receive(push("crisp", "website-1", "session-unknown", "Hello"));
        receive(push("crisp", "website-unknown", "session-1", "Hello"));

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void theChannelIsCreatedOnce() {
        // Firebase apps are process-wide, so initialization is skipped when an earlier test
        // already did it.
        if (FirebaseApp.getApps(context).isEmpty()) {
            // What an app's merged manifest declares: the Firebase libraries' component registrars.
            ServiceInfo discovery = new ServiceInfo();
            // Declares ComponentDiscoveryService with meta-data keys naming the messaging,
            // installations and transport registrars, which Firebase reads to find its components.
            discovery.name = ComponentDiscoveryService.class.getName();
            discovery.packageName = context.getPackageName();
            discovery.metaData = new Bundle();
            for (String registrar : new String[]{"messaging.FirebaseMessagingRegistrar", "installations.FirebaseInstallationsRegistrar", "datatransport.TransportRegistrar"}) {
                discovery.metaData.putString("com.google.firebase.components:com.google.firebase." + registrar, "com.google.firebase.components.ComponentRegistrar");
            }
            shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
            // Firebase needs an application id, project id, API key and sender id set before
            // messaging can be built.
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:0123456789abcdef")
                    .setProjectId("crisp-sdk-test")
                    .setApiKey("AIzaTestKeyTestKeyTestKeyTestKeyTestKey0")
                    .setGcmSenderId("1234567890")
                    .build());
        }
        // init can only create a channel once isFirebaseAvailable sees the initialized app.
        assertTrue(CrispNotificationClient.isFirebaseAvailable());
        // The channel id is a string resource formatted with the website id.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, "website-channel");

        CrispNotificationClient.init(context, "website-channel", "Example");
        assertNotNull(notificationManager.getNotificationChannel(channelId));
        // The system's channel is deleted, yet the second init must not recreate it, so init
        // remembers having created the channel once.
        notificationManager.deleteNotificationChannel(channelId);
        CrispNotificationClient.init(context, "website-channel", "Example");

        assertNull(notificationManager.getNotificationChannel(channelId));
    }

    @Test
    public void theNotificationOpensTheChatOnItsSessionSwitchingWebsite() {
        CrispTest.saveSession(database, "website-1", "session-1");
        // saveSession also sets the current website, so website-2 is current after this line.
        CrispTest.saveSession(database, "website-2", "session-2");

        receive(push("crisp", "website-1", "session-1", "Hello"));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The content intent starts a stack of activities, with the launcher first and
        // ChatActivity last.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent chatIntent = stack[stack.length - 1];
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());

        // The app's own activity hands the intent over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openChatbox accepts the intent and switches the stored website from website-2 to the
        // push's website-1.
        assertTrue(CrispNotificationClient.openChatbox(activity, chatIntent));
        assertEquals("website-1", database.getWebsiteId());
        // ChatActivity is started from the calling activity.
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
