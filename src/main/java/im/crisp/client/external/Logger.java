/*
 * Logging contract for messages at a Level and for throwables, together with the Level enum. Level
 * holds Android-style priority numbers from VERBOSE (2) to ASSERT (7) and converts to and from
 * java.util.logging levels and OkHttp HttpLoggingInterceptor levels.
 */
package im.crisp.client.external;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.logging.HttpLoggingInterceptor;

public interface Logger {
    void log(@NonNull Level level,
             @Nullable String tag,
             @NonNull String msg);

    void log(@Nullable String tag, @NonNull Throwable throwable);

    enum Level {
        ASSERT(7),
        ERROR(6),
        WARN(5),
        INFO(4),
        DEBUG(3),
        VERBOSE(2);

        private final int level;

        Level(final int pLevel) {
            this.level = pLevel;
        }

        public final int getLevel() {
            return level;
        }

        /**
         * "At least" means at least as verbose: VERBOSE(2).isAtLeast(DEBUG(3)) is true, while
         * ERROR(6).isAtLeast(DEBUG) is false.
         */
        public final boolean isAtLeast(@NonNull Level pLevel) {
            if (this.getLevel() <= pLevel.getLevel()) {
                return true;
            } else {
                return false;
            }
        }

        @Nullable
        public static Level fromJavaLevel(@NonNull java.util.logging.Level level) {
            int value = level.intValue();

            if (value != Integer.MAX_VALUE) {
                if (value >= 1000) {
                    return ERROR;
                } else if (value >= 900) {
                    return WARN;
                } else if (value >= 800) {
                    return INFO;
                } else if (value > Integer.MIN_VALUE) {
                    return DEBUG;
                } else {
                    return VERBOSE;
                }
            } else {
                return null;
            }
        }

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case ASSERT:
                    return "ASSERT";
                case ERROR:
                    return "ERROR";
                case INFO:
                    return "INFO";
                case DEBUG:
                    return "DEBUG";
                case VERBOSE:
                    return "VERBOSE";
                default:
                case WARN:
                    return "WARN";
            }
        }

        @NonNull
        public final java.util.logging.Level toJavaLevel() {
            // ASSERT and ERROR both become SEVERE, so converting back with fromJavaLevel yields
            // ERROR for either.
            switch (this) {
                case ASSERT:
                case ERROR:
                    return java.util.logging.Level.SEVERE;
                case INFO:
                    return java.util.logging.Level.INFO;
                case DEBUG:
                    return java.util.logging.Level.FINEST;
                case VERBOSE:
                    return java.util.logging.Level.ALL;
                default:
                case WARN:
                    return java.util.logging.Level.WARNING;
            }
        }

        @NonNull
        public final HttpLoggingInterceptor.Level toHttpLevel() {
            // WARN, ERROR and ASSERT all map to NONE, so HTTP traffic is logged only at INFO
            // (request lines) or DEBUG/VERBOSE (full bodies).
            switch (this) {
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;
                case DEBUG:
                case VERBOSE:
                    return HttpLoggingInterceptor.Level.BODY;
                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }
    }
}
