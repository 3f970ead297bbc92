/*
 * Keeps one integer per website in its own private SharedPreferences file, keyed directly by the
 * website id, behind a lazily created process-wide instance. Callers read the stored version to
 * decide whether a channel must be built, then write the new version afterwards.
 */
package im.crisp.client.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Remembers, per website, the version of the notification channel already created, so the channel
 * is built once and not again after a restart.
 */
public final class NotificationChannelStore {

    private static final String PREFERENCES_NAME = "crisp_sdk_notification_channels";

    // Fields

    private static NotificationChannelStore instance;

    @NonNull
    private final SharedPreferences preferences;

    // Constructor

    NotificationChannelStore(@NonNull Context context) {
        // The application context is taken so the single instance never holds on to a caller's
        // activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Methods

    @NonNull
    public static synchronized NotificationChannelStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new NotificationChannelStore(context);
        }
        return instance;
    }

    /**
     * @return The stored channel version for this website, 0 when none was created.
     */
    public int getChannelVersion(@NonNull String websiteId) {
        return preferences.getInt(websiteId, 0);
    }

    public void setChannelVersion(@NonNull String websiteId, int version) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following read already sees the new value.
        preferences.edit().putInt(websiteId, version).apply();
    }
}
