/*
 * Outgoing "session:set_push_token" event; the token string is sent under "token" exactly as
 * passed.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

/**
 * Registers the push messaging (FCM) token of this device for the session.
 */
public final class PushToken extends SocketEvent {

    public static final String EVENT = "session:set_push_token";

    @SerializedName(value = "token")
    private final @NonNull String token;

    /**
     * Uses the same key as NotificationTokenUpdate; only the event name differs.
     */
    public PushToken(@NonNull String token) {
        this.eventName = EVENT;
        this.token = token;
    }
}
