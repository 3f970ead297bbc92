/*
 * Logger that passes every call to android.util.Log and does no filtering of its own.
 */
package im.crisp.client.internal.support;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Logger;

/**
 * Default logger, writing to the platform log. Crisp filters by level before calling it.
 */
public final class ConsoleLogger implements Logger {

    // Methods

    @Override
    public void log(@NonNull Level level, @Nullable String tag, @NonNull String msg) {
        // Logger.Level numbers are the android.util.Log priorities.
        Log.println(level.getLevel(), tag, msg);
    }

    @Override
    public void log(@Nullable String tag, @NonNull Throwable throwable) {
        // Always logged at error level. String.valueOf turns a null message into the text "null",
        // so Log.e always gets a message string.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
