/*
 * Incoming "message:acknowledge:read:send" event, filled by Gson, that carries an origin and a
 * list of message fingerprints; only the fingerprints are exposed.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.util.List;

/**
 * The fingerprints of messages the support team has read.
 */
public final class MessageAcknowledgeRead extends BaseEvent {

    public static final String EVENT_NAME = "message:acknowledge:read:send";

    // Fields

    @SerializedName("origin")
    private String origin;

    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    // Constructor

    private MessageAcknowledgeRead() {
        this.eventName = MessageAcknowledgeRead.EVENT_NAME;
    }

    // Methods: Getters

    @NonNull
    public List<Long> getFingerprints() {
        // Returns the parsed list itself, not a copy, so a caller's changes show in the event.
        return this.fingerprints;
    }

}
