/*
 * Immutable holder of a single MessageContent, set once in the constructor and returned as the
 * same reference by getContent.
 */
package im.crisp.client.internal.message;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.MessageContent;

/**
 * What the chat composed for the user to send: EventBus.sendCallback tells the listeners, turns it
 * into the user's message (ChatMessage.createFromCallback) and sends it.
 */
public final class MessageCallback {

    // Fields

    @NonNull
    private final MessageContent content;

    // Constructor

    public MessageCallback(@NonNull MessageContent content) {
        // The content is not copied, so later changes to it are seen by anyone who reads the
        // callback.
        this.content = content;
    }

    // Methods

    @NonNull
    public MessageContent getContent() {
        return content;
    }
}
