/*
 * Draws a picker message under the sender and time that RichMessageViewHolder sets, with one
 * button per choice, rebuilt on every bind. A tap goes through choose. It selects the value in the
 * content and has the bus store and send the edit. It then redraws this row at once from the
 * changed content and opens the choice's action if it has one.
 */
package im.crisp.client.internal.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.threading.ButtonColorizer;
import im.crisp.client.internal.threading.LinkOpener;

/**
 * A picker message: its question and its choices as buttons, the chosen one filled. Choosing one
 * selects it in the content, which the bus stores and sends as the message's edit; a choice with
 * an action also opens its target.
 */
public final class PickerMessageViewHolder extends RichMessageViewHolder<PickerContent> {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            return message.getContent() instanceof PickerContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            return new PickerMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_picker, parent, false));
        }
    }

    // Fields

    private final TextView text;
    private final LinearLayout choices;

    // Methods

    private PickerMessageViewHolder(@NonNull View itemView) {
        // Passing PickerContent.class lets the base class cast the message's content before
        // calling bindContent.
        super(itemView, PickerContent.class);
        text = itemView.findViewById(R.id.crisp_sdk_message_picker_text);
        choices = itemView.findViewById(R.id.crisp_sdk_message_picker_choices);
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull PickerContent content) {
        text.setText(content.getText());
        // Drops the buttons of the message this row showed before, since rows are recycled.
        choices.removeAllViews();
        final int color = getThemeColor();
        final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (PickerContent.Choice choice : content.getChoices()) {
            // Inflated with the container as parent to get its layout params but not attached,
            // then added at the end of the loop step.
            final MaterialButton button = (MaterialButton) inflater.inflate(R.layout.crisp_sdk_message_picker_choice, choices, false);
            button.setText(choice.getLabel());
            ButtonColorizer.applyColor(button, color);
            button.setStrokeColor(ColorStateList.valueOf(color));
            // The selected choice is filled with the theme colour and has a white label; the
            // others have a transparent fill and a theme-coloured outline and label.
            button.setBackgroundTintList(ColorStateList.valueOf(choice.isSelected() ? color : Color.TRANSPARENT));
            button.setTextColor(choice.isSelected() ? Color.WHITE : color);
            button.setOnClickListener(v -> choose(message, content, choice));
            choices.addView(button);
        }
    }

    private void choose(@NonNull ChatMessage message, @NonNull PickerContent content, @NonNull PickerContent.Choice choice) {
        content.select(choice.getValue());
        EventBus.getInstance().editMessage(message.getFingerprint(), content);
        // Redraws from the edited content, so the filled button moves without waiting for the
        // adapter.
        bind(message);
        final PickerContent.Choice.Action action = choice.getAction();
        // The link opens only after the edit has been handed to the bus.
        if (action != null) {
            LinkOpener.openLink(itemView.getContext(), action.getTarget());
        }
    }
}
