/*
 * Value types for the website's other contact channels. The outer class can't be instantiated and
 * only nests Channel, an immutable pair of a channel kind and its text handle.
 */
package im.crisp.client.internal.channel;

import androidx.annotation.NonNull;

/**
 * The other ways to reach the website's team, listed by the settings' channels.
 */
public final class ChannelSettings {

    private ChannelSettings() {
    }

    // Classes

    /**
     * One channel: its kind and its handle there (an address, a number, a page name).
     */
    public static final class Channel {

        @NonNull
        private final Type type;

        @NonNull
        private final String value;

        /**
         * Both are stored as given; the value is free text whose form depends on the type.
         */
        public Channel(@NonNull Type type, @NonNull String value) {
            this.type = type;
            this.value = value;
        }

        @NonNull
        public Type getType() {
            return type;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        public enum Type {
            EMAIL,
            PHONE,
            MESSENGER,
            TELEGRAM,
            WHATSAPP
        }
    }
}
