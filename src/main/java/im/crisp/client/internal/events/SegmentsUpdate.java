/*
 * Outgoing "session:set_segments" event with a list of segment names and the overwrite flag, both
 * sent as passed.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

import java.util.List;

public final class SegmentsUpdate extends SocketEvent {

    public static final String EVENT = "session:set_segments";

    @SerializedName(value = "segments")
    private final @NonNull List<String> segments;

    /**
     * True replaces the session segments with this list; false appends it to them.
     */
    @SerializedName(value = "overwrite")
    private final boolean overwrite;

    /**
     * The list is kept by reference, so changing it before serialization changes what is sent.
     */
    public SegmentsUpdate(@NonNull List<String> segments, boolean overwrite) {
        this.eventName = EVENT;
        this.segments = segments;
        this.overwrite = overwrite;
    }
}
