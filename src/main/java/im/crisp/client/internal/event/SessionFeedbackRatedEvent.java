/*
 * Incoming event with no fields: receiving it under the name "session:feedback:rated" is the whole
 * message, so only the event name is set.
 */
package im.crisp.client.internal.event;

import im.crisp.client.internal.base.BaseEvent;

/**
 * The conversation's rating has been received.
 */
public final class SessionFeedbackRatedEvent extends BaseEvent {

    public static final String EVENT_NAME = "session:feedback:rated";

    // Constructor

    private SessionFeedbackRatedEvent() {
        this.eventName = SessionFeedbackRatedEvent.EVENT_NAME;
    }

}
