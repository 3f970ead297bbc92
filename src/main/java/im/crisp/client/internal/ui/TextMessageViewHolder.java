/*
 * Draws a message as a bubble and is the catch-all row of the list. bind aligns the row, picks the
 * user or operator bubble and sets the sender. It renders the body with the holder's Markwon,
 * rebuilds the link previews and writes the time and state. A failed message of the user's can be
 * tapped to resend it. getStateText is shared with RichMessageViewHolder, so both kinds of row
 * word the state the same way.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import io.noties.markwon.Markwon;

import im.crisp.client.R;
import im.crisp.client.external.data.message.Preview;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.markdown.MarkwonProvider;
import im.crisp.client.internal.preview.MessagePreview;
import im.crisp.client.internal.support.DateFormatUtils;
import im.crisp.client.internal.support.TextHelper;
import im.crisp.client.internal.threading.LinkOpener;

import java.util.List;

/**
 * A message bubble: who sent it, its text rendered as markdown, its link previews, its time and,
 * for the user's own messages, its state (sending, sent, read, failed). Shows every message no other binder takes.
 */
public final class TextMessageViewHolder extends MessageViewHolder {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            // Accepts everything, so it must stay last in the adapter's list or it would hide
            // every other binder.
            return true;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            // The layout root must be a LinearLayout; its gravity aligns the bubble.
            return new TextMessageViewHolder((LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_text, parent, false));
        }
    }

    // Fields

    private final LinearLayout container;
    private final TextView sender;
    private final TextView text;
    private final LinearLayout previews;
    private final TextView meta;
    private final Markwon markwon;

    // Methods

    private TextMessageViewHolder(@NonNull LinearLayout itemView) {
        super(itemView);
        container = itemView;
        sender = itemView.findViewById(R.id.crisp_sdk_message_sender);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);
        previews = itemView.findViewById(R.id.crisp_sdk_message_previews);
        meta = itemView.findViewById(R.id.crisp_sdk_message_meta);
        // Fetched once per holder and reused for every bind.
        markwon = MarkwonProvider.getMarkwon(itemView.getContext());
    }

    @Override
    public void bind(@NonNull ChatMessage message) {
        final Context context = itemView.getContext();
        final boolean isMine = ChatFragment.isFromUser(message);

        container.setGravity(isMine ? Gravity.END : Gravity.START);
        text.setBackgroundResource(isMine ? R.drawable.crisp_sdk_bubble_user : R.drawable.crisp_sdk_bubble_operator);

        if (isMine) {
            sender.setText(R.string.crisp_sdk_message_sender_me);
        } else {
            final Participant user = message.getUser();
            sender.setText(TextHelper.getFirstName(context, user != null ? user.getNickname() : null));
        }

        final MessageContent content = message.getContent();
        // Content that isn't text is shown through String.valueOf, that is, its toString.
        String body = content instanceof TextContent ? ((TextContent) content).getText() : String.valueOf(content);
        // The welcome message holds the settings' text, or DEFAULT_STRING for the default one.
        if (message.getFingerprint() == MessageAdapter.WELCOME_ID && WebsiteSettings.DEFAULT_STRING.equals(body)) {
            body = context.getString(R.string.crisp_sdk_message_welcome_default);
        }
        // Parses the markdown and sets the result on the view, replacing the previous message's
        // text.
        markwon.setMarkdown(text, body);
        bindPreviews(message.getPreview());

        final String time = DateFormatUtils.formatRelativeTime(context, message.getTimestamp());
        meta.setText(isMine ? context.getString(R.string.crisp_sdk_message_meta, time, context.getString(getStateText(message))) : time);
        // Only the user's failed messages get a listener; every other bind sets null, so a
        // recycled row never resends another message.
        itemView.setOnClickListener(isMine && message.isDeliveryFailed() ? v -> resend(message) : null);
    }

    /**
     * One block per link preview (image, title, excerpt, website); tapping one opens its URL.
     */
    private void bindPreviews(@Nullable List<MessagePreview> messagePreviews) {
        // Old blocks are removed first; a null list leaves the container empty.
        previews.removeAllViews();
        if (messagePreviews == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (MessagePreview messagePreview : messagePreviews) {
            final Preview preview = messagePreview.toPreview();
            final Preview.EmbeddedPreview embedded = preview.getPreview();
            final View block = inflater.inflate(R.layout.crisp_sdk_message_preview, previews, false);
            final AppCompatImageView image = block.findViewById(R.id.crisp_sdk_message_preview_image);
            // Without an embedded preview there is no image and no excerpt; the title, website and
            // link come from the preview itself.
            final String imageUrl = embedded != null ? embedded.getImage() : null;
            if (imageUrl != null) {
                image.setVisibility(View.VISIBLE);
                // No shimmer layout is passed, so only the placeholder shows while the image
                // loads.
                MediaImageTarget.load(image, null, imageUrl);
            } else {
                image.setVisibility(View.GONE);
            }
            ((TextView) block.findViewById(R.id.crisp_sdk_message_preview_title)).setText(preview.getTitle());
            final TextView description = block.findViewById(R.id.crisp_sdk_message_preview_description);
            final String excerpt = embedded != null ? embedded.getExcerpt() : null;
            description.setText(excerpt);
            // The excerpt's view is hidden when there is no excerpt, so the block keeps no empty
            // space.
            description.setVisibility(excerpt != null ? View.VISIBLE : View.GONE);
            ((TextView) block.findViewById(R.id.crisp_sdk_message_preview_website)).setText(preview.getWebsite());
            block.setOnClickListener(v -> LinkOpener.openLink(v.getContext(), preview.getUrl()));
            previews.addView(block);
        }
    }

    /**
     * A failed message of the user's, tapped, is sent again as waiting for its confirmation.
     */
    private static void resend(@NonNull ChatMessage message) {
        // Failed is cleared before delivering is set, and getStateText checks failed first, so it
        // now yields sending rather than failed.
        message.setDeliveryFailed(false);
        message.setDelivering(true);
        EventBus.getInstance().sendAcknowledgedMessage(message);
    }

    static int getStateText(@NonNull ChatMessage message) {
        // Checked in priority order: failed, then sending, then read, else sent. E.g. a message
        // that is both delivering and read shows sending.
        if (message.isDeliveryFailed()) {
            return R.string.crisp_sdk_message_state_failed;
        } else if (message.isDelivering()) {
            return R.string.crisp_sdk_message_state_sending;
        } else if (message.isRead()) {
            return R.string.crisp_sdk_message_state_read;
        }
        return R.string.crisp_sdk_message_state_sent;
    }
}
