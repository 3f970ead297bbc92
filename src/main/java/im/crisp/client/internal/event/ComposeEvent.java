/*
 * Represents a typing (compose) indicator event that is either a start or a stop, stamped with the
 * time it was created. createStart and createStop are the way callers build one. A START that is
 * never followed by a newer event counts as expired once TIMEOUT_MS (3 minutes, 180000 ms) has
 * passed; isExpired and getRemainingTime both measure against the current clock.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.util.Date;

public final class ComposeEvent extends BaseEvent {

    public static final String EVENT_NAME = "message:compose:received";

    // Max idle time
    public static final int TIMEOUT_MS = 3 * 60 * 1000;

    public enum ComposeType {
        @SerializedName("start")
        START,

        @SerializedName("stop")
        STOP,
    }

    // Fields

    @SerializedName("timestamp")
    @Nullable
    private Date timestamp;

    @SerializedName("type")
    @Nullable
    private ComposeType type;

    // Constructor
    private ComposeEvent() {
        this.eventName = ComposeEvent.EVENT_NAME;
    }

    // Methods: Static

    public static ComposeEvent createStart() {
        // Each factory stamps the current time, and expiry is measured from that time.
        ComposeEvent composeEvent = new ComposeEvent();
        composeEvent.timestamp = new Date();
        composeEvent.type = ComposeType.START;
        return composeEvent;
    }

    public static ComposeEvent createStop() {
        ComposeEvent composeEvent = new ComposeEvent();
        composeEvent.timestamp = new Date();
        composeEvent.type = ComposeType.STOP;
        return composeEvent;
    }

    // Methods: Getters

    @NonNull
    public ComposeType getType() {
        // A missing type is treated as STOP, so callers never get null.
        return this.type != null ? this.type : ComposeType.STOP;
    }

    /**
     * True only for a START with a timestamp that is at least 180000 ms old; a START from exactly
     * 180000 ms ago counts as expired, and a STOP never expires.
     */
    public boolean isExpired() {
        final long TIME_NOW = new Date().getTime();

        return (
            this.type == ComposeType.START &&
            this.timestamp != null &&
            (TIME_NOW - this.timestamp.getTime()) >= ComposeEvent.TIMEOUT_MS
        );
    }

    /**
     * Becomes negative once the timeout has passed, e.g. a START from 200000 ms ago gives -20000;
     * STOP or no timestamp gives 0.
     */
    public long getRemainingTime() {
        final long TIME_NOW = new Date().getTime();

        return (
            this.type == ComposeType.START && this.timestamp != null
                ? ((this.timestamp.getTime() + ComposeEvent.TIMEOUT_MS) - TIME_NOW)
                : 0
        );
    }

}
