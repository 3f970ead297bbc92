/*
 * Outgoing "session:push_events" event that sends a list of SessionEvent objects under "events",
 * each serialized by Gson from its fields; the list is kept as passed.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.base.SocketEvent;

import java.util.List;

public final class SessionEventList extends SocketEvent {

    public static final String EVENT = "session:push_events";

    @SerializedName(value = "events")
    private final @NonNull List<SessionEvent> events;

    public SessionEventList(@NonNull List<SessionEvent> events) {
        this.eventName = EVENT;
        this.events = events;
    }
}
