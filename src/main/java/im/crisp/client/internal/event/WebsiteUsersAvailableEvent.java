/*
 * Incoming "website:users:available" event filled by Gson with a single flag saying whether the
 * support team is available.
 */
package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Change of the support team's availability.
 */
public final class WebsiteUsersAvailableEvent extends BaseEvent {

    public static final String EVENT_NAME = "website:users:available";

    // Fields

    @SerializedName("available")
    private boolean available;

    // Constructor

    private WebsiteUsersAvailableEvent() {
        this.eventName = WebsiteUsersAvailableEvent.EVENT_NAME;
    }

    // Methods: Getters

    public boolean isAvailable() {
        // A payload without "available" reads as false, the default of the primitive field.
        return this.available;
    }

}
