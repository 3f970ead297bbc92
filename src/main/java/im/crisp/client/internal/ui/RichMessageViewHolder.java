/*
 * Base for the rows of non-text content. bind is final: it aligns the row and sets sender and time
 * the way TextMessageViewHolder does, reusing its getStateText. It then casts the content to the
 * class given at construction and hands it to bindContent. Subclasses draw only their content and
 * take the theme colour from getThemeColor.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.support.DateFormatUtils;
import im.crisp.client.internal.support.TextHelper;
import im.crisp.client.internal.support.ThemeHelper;

/**
 * A row showing one content type other than text: who sent it and its time (with its state for
 * the user's own messages) around the content, as a text bubble shows them. The row's layout is a
 * vertical LinearLayout holding crisp_sdk_message_sender and crisp_sdk_message_meta.
 */
abstract class RichMessageViewHolder<C extends MessageContent> extends MessageViewHolder {

    // Fields

    private final Class<C> contentClass;
    private final LinearLayout container;
    private final TextView sender;
    private final TextView meta;

    // Methods

    RichMessageViewHolder(@NonNull View itemView, @NonNull Class<C> contentClass) {
        super(itemView);
        this.contentClass = contentClass;
        // The root view itself is cast, so a subclass layout whose root isn't a LinearLayout fails
        // here.
        container = (LinearLayout) itemView;
        sender = itemView.findViewById(R.id.crisp_sdk_message_sender);
        meta = itemView.findViewById(R.id.crisp_sdk_message_meta);
    }

    @Override
    public final void bind(@NonNull ChatMessage message) {
        final Context context = itemView.getContext();
        final boolean isMine = ChatFragment.isFromUser(message);
        // The user's own rows line up at the end, other rows at the start.
        container.setGravity(isMine ? Gravity.END : Gravity.START);
        if (isMine) {
            sender.setText(R.string.crisp_sdk_message_sender_me);
        } else {
            final Participant user = message.getUser();
            // A message with no user gives getFirstName a null nickname.
            sender.setText(TextHelper.getFirstName(context, user != null ? user.getNickname() : null));
        }
        final String time = DateFormatUtils.formatRelativeTime(context, message.getTimestamp());
        // The user's own messages show time and state together through one format string; others
        // show the time alone.
        meta.setText(isMine ? context.getString(R.string.crisp_sdk_message_meta, time, context.getString(TextMessageViewHolder.getStateText(message))) : time);
        // Class.cast throws if a message of another content class reaches this row.
        bindContent(message, contentClass.cast(message.getContent()));
    }

    /**
     * Shows the content; the binder of the row accepted only messages holding this class.
     */
    abstract void bindContent(@NonNull ChatMessage message, @NonNull C content);

    /**
     * The website's colour, which the answers' buttons and fields take.
     */
    @ColorInt
    int getThemeColor() {
        // Read on every call, so a theme change shows on the next bind.
        return ThemeHelper.colorTheme.getThemeColor().getRegular(itemView.getContext());
    }
}
