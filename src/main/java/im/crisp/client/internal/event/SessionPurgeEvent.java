/*
 * Field-less event named "session:request:purge"; unlike the other incoming events its constructor
 * is public, so code can create one directly.
 */
package im.crisp.client.internal.event;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Request to purge the current session, from the server or from Crisp.resetChatSession.
 */
public final class SessionPurgeEvent extends BaseEvent {

    public static final String EVENT_NAME = "session:request:purge";

    // Constructor

    public SessionPurgeEvent() {
        this.eventName = SessionPurgeEvent.EVENT_NAME;
    }

}
