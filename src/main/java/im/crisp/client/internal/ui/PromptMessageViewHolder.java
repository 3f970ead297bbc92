/*
 * Draws the chat's prompt rows, all from one layout whose text, input and two buttons each prompt
 * shows or hides. bind resets the row, then branches on the message id. The contact prompt goes to
 * bindContact, which reads the method from the Binder the adapter shares with every prompt row,
 * and the session and settings from ChatDatabase. Buttons only call the bus; the row changes when
 * the adapter stores or removes its message or, for the contact method, when setContactMethod
 * rebinds it.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.support.TextHelper;

import java.util.EnumSet;

/**
 * The chat's own prompts, the pseudo messages the bus stores: the contact prompt (-10002), the
 * wait-time game offer (-10004), the feedback request or, once rated, the thanks (-10005) and the
 * reply alert (-10007). Each answer goes through the bus, which then removes or replaces the
 * message.
 */
public final class PromptMessageViewHolder extends MessageViewHolder {

    /**
     * The adapter holds one instance and passes it to every row it builds, so a new contactMethod
     * reaches all of them.
     */
    static final class Binder implements MessageBinder {

        /**
         * The contact method the prompt asks for, as the bus last told (onContactMethod).
         */
        @Nullable
        WebsiteSettings.ContactMethod contactMethod;

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            final long id = message.getFingerprint();
            // Only these four ids are accepted; the else branch of bind relies on that to treat
            // the rest as the reply alert.
            return id == ClientUtils.PSEUDO_ID_IDENTITY || id == ClientUtils.PSEUDO_ID_GAME
                    || id == ClientUtils.PSEUDO_ID_FEEDBACK || id == ClientUtils.PSEUDO_ID_REPLY;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            return new PromptMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_prompt, parent, false), this);
        }
    }

    // Fields

    @NonNull
    private final Binder binder;
    private final TextView text;
    private final EditText input;
    private final Button primary;
    private final Button secondary;

    // Methods

    private PromptMessageViewHolder(@NonNull View itemView, @NonNull Binder binder) {
        super(itemView);
        this.binder = binder;
        text = itemView.findViewById(R.id.crisp_sdk_prompt_text);
        input = itemView.findViewById(R.id.crisp_sdk_prompt_input);
        primary = itemView.findViewById(R.id.crisp_sdk_prompt_primary);
        secondary = itemView.findViewById(R.id.crisp_sdk_prompt_secondary);
    }

    @Override
    public void bind(@NonNull ChatMessage message) {
        // Back to the default state first, since a recycled row may have shown another prompt: the
        // input is hidden and its error cleared, the second button is hidden and the first is
        // shown.
        input.setVisibility(View.GONE);
        input.setError(null);
        secondary.setVisibility(View.GONE);
        primary.setVisibility(View.VISIBLE);
        final EventBus bus = EventBus.getInstance();
        final long id = message.getFingerprint();
        if (id == ClientUtils.PSEUDO_ID_IDENTITY) {
            bindContact();
        } else if (id == ClientUtils.PSEUDO_ID_GAME) {
            text.setText(R.string.crisp_sdk_prompt_game);
            primary.setText(R.string.crisp_sdk_prompt_game_decline);
            // Listeners are set again on every bind, so a recycled button never keeps an earlier
            // prompt's action.
            primary.setOnClickListener(v -> bus.onGameDeclined());
        } else if (id == ClientUtils.PSEUDO_ID_FEEDBACK) {
            final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
            // With no stored session, the request is shown, as when feedback has not been
            // submitted.
            if (session != null && session.getSession().isFeedbackSubmitted()) {
                text.setText(R.string.crisp_sdk_prompt_rated);
                primary.setVisibility(View.GONE);
            } else {
                text.setText(R.string.crisp_sdk_prompt_feedback);
                primary.setText(R.string.crisp_sdk_prompt_feedback_rate);
                primary.setOnClickListener(v -> bus.onFeedbackRatedAndClose());
                secondary.setVisibility(View.VISIBLE);
                secondary.setText(R.string.crisp_sdk_prompt_feedback_ignore);
                secondary.setOnClickListener(v -> bus.onFeedbackIgnored());
            }
        } else {
            text.setText(R.string.crisp_sdk_prompt_reply);
            primary.setText(R.string.crisp_sdk_prompt_reply_read);
            primary.setOnClickListener(v -> bus.onAlertRead());
        }
    }

    /**
     * Asks for the contact method the bus chose, offers the other one when the settings allow
     * both, and sends only a value TextHelper accepts.
     */
    private void bindContact() {
        final Context context = itemView.getContext();
        final EventBus bus = EventBus.getInstance();
        // Email is used until the bus has told a method.
        final WebsiteSettings.ContactMethod method = binder.contactMethod != null ? binder.contactMethod : WebsiteSettings.ContactMethod.EMAIL;
        final boolean isEmail = method == WebsiteSettings.ContactMethod.EMAIL;
        text.setText(isEmail ? R.string.crisp_sdk_prompt_contact_email : R.string.crisp_sdk_prompt_contact_phone);
        input.setVisibility(View.VISIBLE);
        input.setInputType(isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        final SessionJoinedEvent session = ChatDatabase.getInstance().getSession();
        // The error shows on bind, before anything is typed, when the stored session marks the
        // email invalid.
        if (isEmail && session != null && session.getSession().isEmailInvalid()) {
            input.setError(context.getString(R.string.crisp_sdk_prompt_contact_invalid_email));
        }
        primary.setText(R.string.crisp_sdk_prompt_contact_send);
        primary.setOnClickListener(v -> {
            // The value is trimmed, then checked with TextHelper for the current method; a value
            // it rejects only puts the error on the field and nothing is sent.
            final String value = input.getText().toString().trim();
            if (isEmail ? !TextHelper.isEmail(value) : !TextHelper.isPhone(value)) {
                input.setError(context.getString(isEmail ? R.string.crisp_sdk_prompt_contact_invalid_email : R.string.crisp_sdk_prompt_contact_invalid_phone));
            } else if (isEmail) {
                bus.sendEmail(value, null);
            } else {
                bus.sendPhone(value);
            }
        });

        final SettingsEvent settings = ChatDatabase.getInstance().getSettings();
        final EnumSet<WebsiteSettings.ContactMethod> methods = settings != null && settings.settings != null
                ? settings.settings.getContactMethods()
                : EnumSet.noneOf(WebsiteSettings.ContactMethod.class);
        // The switch is offered only when the settings allow two methods; with no settings the set
        // is empty and the switch stays hidden.
        if (methods.size() == 2) {
            // The other method is always the opposite of the one asked for, e.g. phone while
            // asking for email.
            final WebsiteSettings.ContactMethod other = isEmail ? WebsiteSettings.ContactMethod.PHONE : WebsiteSettings.ContactMethod.EMAIL;
            secondary.setVisibility(View.VISIBLE);
            secondary.setText(context.getString(R.string.crisp_sdk_prompt_contact_switch, other.getLabel()));
            secondary.setOnClickListener(v -> {
                // The row keeps showing the old method until the adapter's setContactMethod
                // rebinds it.
                bus.setSessionIdentity(other == WebsiteSettings.ContactMethod.EMAIL ? SessionState.Intent.Identity.EMAIL : SessionState.Intent.Identity.PHONE);
                bus.sendContactMethod(other);
            });
        }
    }
}
