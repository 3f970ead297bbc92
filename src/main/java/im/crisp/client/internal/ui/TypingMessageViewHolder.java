/*
 * Shows the typing indicator as one line naming the operator by first name; it is built and bound
 * only for the compose id.
 */
package im.crisp.client.internal.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.support.TextHelper;

/**
 * The operator's typing indicator, the message the bus stores under -10003 while the operator
 * composes.
 */
public final class TypingMessageViewHolder extends MessageViewHolder {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            // This binder is first in the adapter's list, so the indicator never falls to the
            // prompt or text rows.
            return message.getFingerprint() == MessageAdapter.COMPOSE_ID;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            // The layout's root must be a TextView, which is the whole row.
            return new TypingMessageViewHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_typing, parent, false));
        }
    }

    // Fields

    private final TextView typing;

    // Methods

    private TypingMessageViewHolder(@NonNull TextView itemView) {
        super(itemView);
        typing = itemView;
    }

    @Override
    public void bind(@NonNull ChatMessage message) {
        final Participant user = message.getUser();
        // A message without a user gives getFirstName a null nickname; the resulting name is
        // formatted into the typing string.
        final String name = TextHelper.getFirstName(itemView.getContext(), user != null ? user.getNickname() : null);
        typing.setText(itemView.getContext().getString(R.string.crisp_sdk_message_typing, name));
    }
}
