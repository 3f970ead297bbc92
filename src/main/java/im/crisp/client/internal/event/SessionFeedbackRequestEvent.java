/*
 * Field-less incoming event; its name "session:request:feedback" alone carries the request, and
 * the private constructor sets only that name.
 */
package im.crisp.client.internal.event;

import im.crisp.client.internal.base.BaseEvent;

/**
 * The support team asks the visitor to rate the conversation.
 */
public final class SessionFeedbackRequestEvent extends BaseEvent {

    public static final String EVENT_NAME = "session:request:feedback";

    // Constructor

    private SessionFeedbackRequestEvent() {
        this.eventName = SessionFeedbackRequestEvent.EVENT_NAME;
    }

}
