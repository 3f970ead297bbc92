/*
 * Outgoing "session:purge" event naming the session to purge by its id, sent under "session_id" as
 * given to the constructor.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class SessionPurge extends SocketEvent {

    public static final String EVENT = "session:purge";

    @SerializedName(value = "session_id")
    private final @NonNull String sessionId;

    public SessionPurge(@NonNull String sessionId) {
        this.eventName = EVENT;
        this.sessionId = sessionId;
    }
}
