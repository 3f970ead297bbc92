/*
 * Turns Crisp push messages from Firebase Cloud Messaging into Android notifications and routes
 * taps on them back into the chat. Setup calls init, which enables Firebase auto-init and, on
 * Android O and later, creates one high-importance notification channel per website, recording in
 * NotificationChannelStore that it exists so later calls skip it. Incoming data maps are checked
 * for the sender marker, matched against the session stored in ChatDatabase, and posted with the
 * website ID as tag, so each website keeps one notification that later messages replace. The tap
 * intent carries sender, website and session extras, which openChatbox later reads to decide
 * whether to open the current chat, switch website first, or refuse.
 */
package im.crisp.client.external.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.NotificationChannelStore;
import im.crisp.client.internal.threading.ResourceUtils;
import im.crisp.client.internal.threading.PermissionManager;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.support.ThemeHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CrispNotificationClient {

    /**
     * Channel state stored per website; any stored value at or above this one means the channel
     * already exists, so createChannel builds it only once.
     */
    private static final int STATE_CHANNEL_CREATED = 1;

    /**
     * Keys read from the push data map and also written to tap intents as extras, so an intent
     * built here is recognised by isCrispIntent and read by getWebsite and getSessionId.
     */
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String SENDER_KEY = "sender";
    /**
     * Value of the sender key that marks a message or intent as Crisp's; any other value, or a
     * missing key, is rejected.
     */
    private static final String CRISP_SENDER = "crisp";

    /**
     * Manifest meta-data keys Firebase uses for its default notification icon and color; read here
     * as well, so an app that sets them for Firebase also styles Crisp notifications.
     */
    private static final String ICON_META_DATA_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final String COLOR_META_DATA_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * Must run before notifications are handled for this website, because handleNotification posts
     * into the channel created here; the channel step does nothing below Android O.
     */
    public static void init(@NonNull Context context, @NonNull String websiteId, @NonNull String websiteName) {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        createChannel(context, websiteId, websiteName);
    }

    /**
     * Android keeps most settings of an existing channel, so the settings below apply only the
     * first time. The state is saved last, so a failure before that point makes the next call try
     * again.
     */
    private static void createChannel(@NonNull Context context, @NonNull String websiteId, @NonNull String websiteName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannelStore channelStore = NotificationChannelStore.getInstance(context);
        int state = channelStore.getChannelVersion(websiteId);
        if (state >= STATE_CHANNEL_CREATED) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Channel ID and name are string resources formatted with the website ID and name, so two
        // websites get two channels; handleNotification formats the same ID to post into this one.
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                context.getString(R.string.crisp_sdk_notification_channel_name, websiteName),
                NotificationManagerCompat.IMPORTANCE_HIGH
        );
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        // On Android O and later the sound must be set on the channel; the builder's setSound only
        // affects older versions.
        channel.setSound(getSoundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        );
        channel.enableVibration(true);
        channel.enableLights(true);
        // Uses the app's meta-data color if one is set, otherwise the website's theme color.
        channel.setLightColor(getAccentColor(context, websiteId));
        notificationManager.createNotificationChannel(channel);
        // The website ID is appended only when the current log level is at least DEBUG.
        Crisp.log(
                Logger.Level.INFO,
                "Crisp",
                "Notification channel created for website"
                        + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + websiteId : "")
        );
        channelStore.setChannelVersion(websiteId, STATE_CHANNEL_CREATED);
    }

    /**
     * FirebaseApp.getInstance throws IllegalStateException when no default app is initialised;
     * that case is reported as unavailable instead of being propagated.
     */
    public static boolean isFirebaseAvailable() {
        try {
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * Android versions before 13 (TIRAMISU) have no runtime POST_NOTIFICATIONS permission, so the
     * check passes there without consulting PermissionManager.
     */
    public static boolean hasNotificationPermission(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionManager.getInstance().hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Asynchronous: the listener runs once, from the Firebase task's completion callback, with the
     * token, or with null when the task failed or returned no token.
     */
    public static void fetchToken(@NonNull TokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token;
            // The assignment inside the condition reads the result only after success is
            // confirmed, because getResult on a failed task throws.
            if (!task.isSuccessful() || (token = task.getResult()) == null) {
                Throwable throwable = task.getException();
                String cause = throwable != null ? throwable.getLocalizedMessage() : null;
                Crisp.log(
                        Logger.Level.WARN,
                        "Crisp",
                        "FCM registration token fetch failed" + (cause != null ? " (cause: " + cause + ')' : "")
                );
                // Needed because the variable was never assigned when the task failed; a failure
                // and a null result both reach the listener as null.
                token = null;
            } else {
                Crisp.log(
                        Logger.Level.INFO,
                        "Crisp",
                        "FCM registration token fetched" + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + token : "")
                );
            }
            listener.onTokenReceived(token);
        });
    }

    /**
     * Called from CrispNotificationService.onNewToken with each token Firebase issues.
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token) {
        // Only forward the token when the stored one has changed
        if (!ChatDatabase.getInstance(context).updatePushToken(token)) {
            return;
        }
        Crisp.registerPushToken(context, token);
    }

    /**
     * True only when the intent carries the sender extra written by putSessionExtras; a missing
     * extra gives null, which does not match.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    public static boolean isCrispNotification(@NonNull RemoteMessage message) {
        return isCrispNotification(message.getData());
    }

    /**
     * Map.get returns null for a missing key, so messages from any other sender give false.
     */
    public static boolean isCrispNotification(@NonNull Map<String, String> data) {
        return CRISP_SENDER.equals(data.get(SENDER_KEY));
    }

    /**
     * Checks whether the intent's session is the one stored for its website, not whether that
     * website is the active one; isCurrentSession checks that.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent) {
        return isSessionJoined(
                context,
                intent.getStringExtra(WEBSITE_ID_KEY),
                intent.getStringExtra(SESSION_ID_KEY)
        );
    }

    /**
     * Compares against the session saved for the given website. A null website ID is rejected
     * outright; a null session ID matches only when no session, or a session with a null ID, is
     * stored. Example: data with website W and session S passes only if ChatDatabase holds session
     * S for W.
     */
    private static boolean isSessionJoined(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        if (websiteId == null) {
            return false;
        }
        SessionJoinedEvent session = ChatDatabase.getInstance(context).getSession(websiteId);
        String actualSessionId = session != null ? session.getSessionId() : null;
        return Objects.equals(sessionId, actualSessionId);
    }

    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent) {
        return isCurrentSessionMatch(
                context,
                intent.getStringExtra(WEBSITE_ID_KEY),
                intent.getStringExtra(SESSION_ID_KEY)
        );
    }

    /**
     * Stricter than isSessionJoined: both the website configured now and its current session must
     * equal the requested ones, and a null matches only a null.
     */
    private static boolean isCurrentSessionMatch(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        ChatDatabase dbHandler = ChatDatabase.getInstance(context);
        String currentWebsiteId = dbHandler.getWebsiteId();
        SessionJoinedEvent currentSession = dbHandler.getCurrentSession();
        String currentSessionId = currentSession != null ? currentSession.getSessionId() : null;
        return Objects.equals(websiteId, currentWebsiteId) && Objects.equals(sessionId, currentSessionId);
    }

    /**
     * Return the raw extras, or null when they are absent.
     */
    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    public static String getSessionId(@NonNull Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    /**
     * Convenience overloads: every RemoteMessage form unwraps getData, and omitted arguments
     * default to no custom back stack and openChatbox true, ending in the four-argument Map
     * version.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message) {
        handleNotification(context, message, null, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data) {
        handleNotification(context, data, null, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message, boolean openChatbox) {
        handleNotification(context, message, null, openChatbox);
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, boolean openChatbox) {
        handleNotification(context, data, null, openChatbox);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message, @Nullable TaskStackBuilder backStackBuilder) {
        handleNotification(context, message, backStackBuilder, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStackBuilder) {
        handleNotification(context, data, backStackBuilder, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message, @Nullable TaskStackBuilder backStackBuilder, boolean openChatbox) {
        handleNotification(context, message.getData(), backStackBuilder, openChatbox);
    }

    /**
     * The lint permission warning is suppressed because the enabled and permission checks at the
     * top return before notify is reached.
     */
    @SuppressLint("MissingPermission")
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStackBuilder, boolean openChatbox) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Both checks are needed: the user can block notifications in settings on any version,
        // while the runtime permission exists only from Android 13.
        if (!notificationManager.areNotificationsEnabled() || !hasNotificationPermission(context)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
            return;
        }
        String notificationTitle = data.get(TITLE_KEY);
        String notificationBody = data.get(BODY_KEY);
        String websiteId = data.get(WEBSITE_ID_KEY);
        String sessionId = data.get(SESSION_ID_KEY);
        // Messages for a session not stored locally are dropped, so no notification is shown for a
        // session this device never joined.
        if (!isSessionJoined(context, websiteId, sessionId)) {
            Crisp.log(
                    Logger.Level.WARN,
                    "Crisp",
                    "Notification session " + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? sessionId + " (website: " + websiteId + ") " : "") + "not found, ignoring..."
            );
            return;
        }
        // Formatted the same way as in createChannel, so the notification lands in this website's
        // channel.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
        int iconId = getIconResId(context);
        int accentColor = getAccentColor(context, websiteId);
        // A notification for this website is already shown, so mark the body as following earlier messages
        boolean sameSession = hasActiveNotification(context, websiteId);
        // The tag is the website ID and the ID is fixed at 0, so a new message replaces the one
        // already shown for that website instead of adding another.
        notificationManager.notify(
                websiteId,
                0,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(iconId)
                        .setContentTitle(notificationTitle)
                        .setContentText((sameSession ? "[\u2026]\n" : "") + notificationBody)
                        .setWhen(new Date().getTime())
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(createContentIntent(context, backStackBuilder, openChatbox, websiteId, sessionId))
                        .setColor(accentColor)
                        .setLights(accentColor, 500, 2000)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setSound(getSoundUri(context))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .build()
        );
        // Reached only after the notification is posted; messages dropped above do not trigger
        // this callback.
        Crisp.onNotificationReceived(data);
    }

    /**
     * Returns true only when an activity was started. The current-session match is tried first, so
     * the chat opens without reconfiguring; otherwise a stored session for another website is
     * switched to with Crisp.configure; anything else is refused.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent) {
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }
        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Log fragment naming the requested session, used only when debug is set.
        String requestedSession = websiteId != null && sessionId != null ? sessionId + " (website: " + websiteId + ") " : null;
        if (isCurrentSessionMatch(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (debug ? requestedSession : "") + "is current, opening chatbox...");
            // A plain intent without extras is enough, because the chat already holds this
            // session.
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        } else if (isSessionJoined(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (debug ? requestedSession : "") + "exists, switching website and opening chatbox...");
            Crisp.configure(context, websiteId);
            // An open chat keeps its connection, and configure is dropped then: the open
            // ChatActivity gets the session and switches itself.
            context.startActivity(createChatIntent(context, websiteId, sessionId));
            return true;
        }
        Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (debug ? requestedSession : "") + "not found, abort chatbox opening...");
        return false;
    }

    /**
     * Scans the app's active notifications for one tagged with the website ID, which is the tag
     * handleNotification posts with.
     */
    private static boolean hasActiveNotification(@NonNull Context context, @NonNull String websiteId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        List<StatusBarNotification> notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (websiteId.equals(notification.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the SDK's own icon when the app has no meta-data or no icon entry.
     */
    @DrawableRes
    private static int getIconResId(@NonNull Context context) {
        Bundle data = getMetaData(context);
        if (data != null) {
            return data.getInt(ICON_META_DATA_KEY, R.drawable.crisp_sdk_notification_icon);
        }
        return R.drawable.crisp_sdk_notification_icon;
    }

    /**
     * The meta-data entry holds a color resource ID, and 0 means unset, so 0 falls through to the
     * website's theme color.
     */
    private static int getAccentColor(@NonNull Context context, @NonNull String websiteId) {
        int resId = 0;
        Bundle data = getMetaData(context);
        if (data != null) {
            resId = data.getInt(COLOR_META_DATA_KEY, 0);
        }
        if (resId != 0) {
            return context.getResources().getColor(resId);
        }
        return ThemeHelper.colorTheme.getThemeColor(context, websiteId).getRegular(context, websiteId);
    }

    /**
     * Returns null when the package lookup fails; the Bundle itself is null when the manifest
     * declares no meta-data.
     */
    @Nullable
    private static Bundle getMetaData(@NonNull Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds the tap action. Without a stack from the caller, the app's launch activity becomes
     * the base. When openChatbox is set, a chat intent with session extras is pushed on top;
     * otherwise the extras go on the last intent, so the app's own activity receives them and can
     * call openChatbox later. Returns null when the app has no launch intent, which leaves the
     * notification with no tap action.
     */
    @Nullable
    private static PendingIntent createContentIntent(@NonNull Context context, @Nullable TaskStackBuilder backStackBuilder, boolean openChatbox, @Nullable String websiteId, @Nullable String sessionId) {
        if (backStackBuilder == null) {
            backStackBuilder = createBackStack(context);
        }
        if (backStackBuilder != null) {
            if (openChatbox) {
                backStackBuilder.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else {
                // Index of the top intent; an empty builder from the caller gives -1 and is left
                // unchanged.
                int idx = backStackBuilder.getIntentCount() - 1;
                if (idx >= 0) {
                    Intent intent = backStackBuilder.editIntentAt(idx);
                    if (intent != null) {
                        putSessionExtras(intent, websiteId, sessionId);
                    }
                }
            }
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching earlier PendingIntent, since request code 0 is reused
        // for every notification.
        return backStackBuilder != null ? backStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
    }

    /**
     * Returns null when the package has no launcher activity.
     */
    @Nullable
    private static TaskStackBuilder createBackStack(@NonNull Context context) {
        TaskStackBuilder backStackBuilder = TaskStackBuilder.create(context);
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (mainIntent != null) {
            backStackBuilder.addNextIntent(mainIntent);
            return backStackBuilder;
        }
        return null;
    }

    @NonNull
    private static Intent createChatIntent(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        Intent intent = new Intent(context, ChatActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing ChatActivity to the front and
        // hands it the new intent instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putSessionExtras(intent, websiteId, sessionId);
        return intent;
    }

    /**
     * Writes the three extras that isCrispIntent, isSessionExist and openChatbox read back.
     */
    private static void putSessionExtras(@NonNull Intent intent, @Nullable String websiteId, @Nullable String sessionId) {
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    /**
     * Builds an android.resource URI from the package name and the numeric raw resource ID, a form
     * Android accepts for notification sounds.
     */
    private static Uri getSoundUri(@NonNull Context context) {
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" +
                        context.getApplicationContext().getPackageName() +
                        "/" +
                        ResourceUtils.getRawId(context, "crisp_chat_message_receive")
        );
    }

    public enum PermissionStatus {
        NONE,
        ASKED,
        REPLIED
    }

    /**
     * Callback for fetchToken; the token is null whenever the fetch did not yield one.
     */
    public interface TokenListener {

        void onTokenReceived(@Nullable String token);
    }
}
