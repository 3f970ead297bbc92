/*
 * Outgoing "message:compose:send" event built from a typing action and an optional excerpt; the
 * action goes out under the key "type".
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

/**
 * The visitor's typing state, with the text typed so far when notification of it is enabled.
 */
public final class MessageCompose extends SocketEvent {

    public static final String EVENT = "message:compose:send";

    public enum Action {
        /**
         * Gson writes each constant as its SerializedName value, so START is sent as "start" and
         * STOP as "stop".
         */
        @SerializedName(value = "start")
        START,
        @SerializedName(value = "stop")
        STOP,
    }

    @SerializedName(value = "type")
    private final @NonNull Action action;

    /**
     * Left out of the payload when null.
     */
    @SerializedName(value = "excerpt")
    private final @Nullable String excerpt;

    /**
     * Note the parameter order: excerpt first, then action.
     */
    public MessageCompose(@Nullable String excerpt, @NonNull Action action) {
        this.eventName = EVENT;
        this.excerpt = excerpt;
        this.action = action;
    }
}
