/*
 * Pairs a test on a message with a factory for the rows that show the messages it accepts.
 */
package im.crisp.client.internal.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;

/**
 * One view type of the message list: which messages it shows and how its rows are built.
 * {@link MessageAdapter} asks its binders in order and the first one that accepts a message shows
 * it, so a content type gets its own view by adding its binder ahead of the text fallback.
 */
public interface MessageBinder {

    /**
     * Asked for every row's view type, in the adapter's binder order.
     */
    boolean accepts(@NonNull ChatMessage message);

    @NonNull
    MessageViewHolder create(@NonNull ViewGroup parent);
}
