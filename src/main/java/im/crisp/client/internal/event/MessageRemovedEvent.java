/*
 * Incoming "message:removed" event filled by Gson; its only data is the fingerprint of the removed
 * message.
 */
package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Removal of a message, named by its fingerprint.
 */
public final class MessageRemovedEvent extends BaseEvent {

    public static final String EVENT_NAME = "message:removed";

    // Fields

    @SerializedName("fingerprint")
    private long fingerprint;

    // Constructor

    private MessageRemovedEvent() {
        this.eventName = MessageRemovedEvent.EVENT_NAME;
    }

    // Methods: Getters

    public long getFingerprint() {
        // Reads 0 when the payload lacks a fingerprint, since the long field keeps its default.
        return this.fingerprint;
    }

}
