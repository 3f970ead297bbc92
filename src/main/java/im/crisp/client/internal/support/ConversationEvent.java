/*
 * Holds the conversation action enum; the private constructor keeps the outer class from being
 * instantiated.
 */
package im.crisp.client.internal.support;

/**
 * What happens to a conversation, as SessionJoinedEvent.applyAction applies it.
 */
public final class ConversationEvent {

    private ConversationEvent() {
    }

    public enum ConversationAction {
        // The conversation goes on with its current operator, its sync started over
        DEFAULT
    }
}
