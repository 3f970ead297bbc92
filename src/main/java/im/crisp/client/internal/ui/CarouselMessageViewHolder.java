/*
 * Binds a carousel message by rebuilding its card row on every bind. Each target gets a card
 * inflated from the card layout, and each of its actions a button inflated into that card. The
 * theme color from the base holder is read once per bind and applied to every button's text,
 * stroke and fill. Binder is how the message list picks this holder: it accepts any message whose
 * content is a CarouselContent.
 */
package im.crisp.client.internal.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.threading.ButtonColorizer;
import im.crisp.client.internal.threading.LinkOpener;

/**
 * A carousel message: its text, then its targets as cards side by side (picture, title,
 * description), each action a button opening its URL.
 */
public final class CarouselMessageViewHolder extends RichMessageViewHolder<CarouselContent> {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            // Only the content's runtime type decides, so a subclass of CarouselContent is
            // accepted too.
            return message.getContent() instanceof CarouselContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            // attachToRoot is false because the list adds the item view itself; the parent is
            // passed only so layout params resolve.
            return new CarouselMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_carousel, parent, false));
        }
    }

    // Fields

    private final TextView text;
    private final LinearLayout targets;

    // Methods

    private CarouselMessageViewHolder(@NonNull View itemView) {
        // The content class goes to the base holder, which hands bindContent content already of
        // this type.
        super(itemView, CarouselContent.class);
        text = itemView.findViewById(R.id.crisp_sdk_message_carousel_text);
        targets = itemView.findViewById(R.id.crisp_sdk_message_carousel_targets);
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull CarouselContent content) {
        text.setText(content.getText());
        // A recycled holder still has the previous message's cards, so they are cleared before the
        // new ones are added; without this, cards would pile up across binds.
        targets.removeAllViews();
        // Read once and shared by all buttons of every card, so one bind uses one color
        // throughout.
        final int color = getThemeColor();
        final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (CarouselContent.Target target : content.getTargets()) {
            final View card = inflater.inflate(R.layout.crisp_sdk_message_carousel_card, targets, false);
            final AppCompatImageView image = card.findViewById(R.id.crisp_sdk_message_carousel_card_image);
            final String imageUrl = target.getImage();
            // A target without a picture collapses the image with GONE, not INVISIBLE, so the card
            // takes no space for it; VISIBLE is set back explicitly because a recycled card view
            // may not start visible.
            if (imageUrl != null) {
                image.setVisibility(View.VISIBLE);
                MediaImageTarget.load(image, null, imageUrl);
            } else {
                image.setVisibility(View.GONE);
            }
            ((TextView) card.findViewById(R.id.crisp_sdk_message_carousel_card_title)).setText(target.getTitle());
            ((TextView) card.findViewById(R.id.crisp_sdk_message_carousel_card_description)).setText(target.getDescription());
            final LinearLayout actions = card.findViewById(R.id.crisp_sdk_message_carousel_card_actions);
            for (CarouselContent.Target.Action action : target.getActions()) {
                // Inflated with actions as parent only for layout params; it is added explicitly
                // below, in the targets' action order.
                final MaterialButton button = (MaterialButton) inflater.inflate(R.layout.crisp_sdk_message_carousel_action, actions, false);
                button.setText(action.getLabel());
                button.setTextColor(color);
                button.setStrokeColor(ColorStateList.valueOf(color));
                ButtonColorizer.applyColor(button, color);
                // The lambda captures this action, so each button opens its own URL, looked up
                // from the view's context at click time.
                button.setOnClickListener(v -> LinkOpener.openLink(v.getContext(), action.getUrl()));
                actions.addView(button);
            }
            targets.addView(card);
        }
    }
}
