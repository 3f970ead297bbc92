package im.crisp.client.internal.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.support.TextColorTinter;
import im.crisp.client.internal.threading.ButtonColorizer;
import im.crisp.client.internal.threading.KeyboardUtils;

/**
 * A field message: its question, an input tinted with the website's colour and its explanation as
 * hint. Submitting sets the value in the content, which the bus stores and sends as the message's
 * edit; a required field refuses an empty value.
 */
public final class FieldMessageViewHolder extends RichMessageViewHolder<FieldContent> {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            return message.getContent() instanceof FieldContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            return new FieldMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_field, parent, false));
        }
    }

    // Fields

    private final TextView text;
    private final TextInputLayout inputLayout;
    private final TextInputEditText input;
    private final MaterialButton submit;

    @Nullable
    private ChatMessage message;
    @Nullable
    private FieldContent content;

    // Methods

    private FieldMessageViewHolder(@NonNull View itemView) {
        super(itemView, FieldContent.class);
        text = itemView.findViewById(R.id.crisp_sdk_message_field_text);
        inputLayout = itemView.findViewById(R.id.crisp_sdk_message_field_layout);
        input = itemView.findViewById(R.id.crisp_sdk_message_field_input);
        submit = itemView.findViewById(R.id.crisp_sdk_message_field_submit);
        submit.setOnClickListener(v -> submit());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit();
                return true;
            }
            return false;
        });
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull FieldContent content) {
        this.message = message;
        this.content = content;
        text.setText(content.getText());
        inputLayout.setHint(content.getExplain());
        inputLayout.setError(null);
        input.setText(content.getValue());

        final int color = getThemeColor();
        inputLayout.setBoxStrokeColor(color);
        inputLayout.setHintTextColor(ColorStateList.valueOf(color));
        TextColorTinter.setInputCursorColor(inputLayout, color);
        TextColorTinter.setTextSelectHandleColor(input, color);
        submit.setBackgroundTintList(ColorStateList.valueOf(color));
        ButtonColorizer.applyColor(submit, color);
    }

    private void submit() {
        if (message == null || content == null) {
            return;
        }
        final String value = input.getText() != null ? input.getText().toString().trim() : "";
        if (content.isRequired() && value.isEmpty()) {
            inputLayout.setError(itemView.getContext().getString(R.string.crisp_sdk_field_required));
            return;
        }
        inputLayout.setError(null);
        content.setValue(value);
        EventBus.getInstance().editMessage(message.getFingerprint(), content);
        KeyboardUtils.hideKeyboard(input);
    }
}
