/*
 * Base row of the message list: a binder builds it once, then it is bound again for each message
 * the RecyclerView shows in it.
 */
package im.crisp.client.internal.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.ChatMessage;

/**
 * A row of the message list. Each message view type has its own subclass, built by its
 * {@link MessageBinder}.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

    protected MessageViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Shows the message in this row. Rows are recycled, so every view the row shows is set here.
     */
    public abstract void bind(@NonNull ChatMessage message);
}
