/*
 * Outgoing "session:set_notification_token" event carrying one token string under the key "token";
 * PushToken uses the same key under another event name.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class NotificationTokenUpdate extends SocketEvent {

    public static final String EVENT = "session:set_notification_token";

    @SerializedName(value = "token")
    private final @NonNull String token;

    public NotificationTokenUpdate(@NonNull String token) {
        this.eventName = EVENT;
        this.token = token;
    }
}
