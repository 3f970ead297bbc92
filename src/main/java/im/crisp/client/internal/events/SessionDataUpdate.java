/*
 * Outgoing "session:set_data" event wrapping a Gson JsonObject under "data", written out as that
 * object's own key/value pairs.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class SessionDataUpdate extends SocketEvent {

    public static final String EVENT = "session:set_data";

    /**
     * Only the keys changed since the last send; the server merges them into the session data.
     */
    @SerializedName(value = "data")
    private final @NonNull JsonObject data;

    public SessionDataUpdate(@NonNull JsonObject data) {
        this.eventName = EVENT;
        // The object is held by reference, so keys added to it before sending are included.
        this.data = data;
    }
}
