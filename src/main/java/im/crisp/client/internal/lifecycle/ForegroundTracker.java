/*
 * Two entry points that log the transition at DEBUG and set the paused flag in ChatStateHolder:
 * false on foreground, true on background. The effect of pausing is left to ChatStateHolder, and
 * calling either method twice in a row just sets the same value again.
 */
package im.crisp.client.internal.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.bus.ChatStateHolder;

/**
 * Follows whether the chat screen is in the foreground. In the background the socket is closed
 * (new messages then reach the device as push notifications); back in the foreground it is
 * opened again for the observers still registered.
 */
public final class ForegroundTracker {

    private static final String LOG_TAG = "CrispLifecycle";

    // Methods

    public static void onForeground(@NonNull Context context) {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Chat in foreground.");
        ChatStateHolder.setPaused(false);
    }

    public static void onBackground(@NonNull Context context) {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Chat in background.");
        ChatStateHolder.setPaused(true);
    }
}
