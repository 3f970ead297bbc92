/*
 * Shows the chat header: the website's name, whether the team is online, the active operators'
 * first names, the website's other channels and the connection state. It inflates its own layout
 * into the activity's placeholder and takes it out in detach. Settings and joined sessions both
 * set availability, so whichever arrives last wins. showError and showConnected share the
 * connection line and the retry button.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.error.ChatInitException;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.support.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat header, inflated into the activity's header placeholder: the website's name, its
 * team's availability and operators, and the connection state. Main thread only.
 */
final class ChatHeader {

    // Fields

    @NonNull
    private final View root;
    private final TextView title;
    private final TextView availability;
    private final TextView operators;
    private final TextView channels;
    private final TextView connection;
    private final Button retry;

    // Methods

    ChatHeader(@NonNull ViewGroup placeholder) {
        // Inflated with attachToRoot false and then added by hand, so root is the header view
        // itself, not the placeholder.
        root = LayoutInflater.from(placeholder.getContext()).inflate(R.layout.crisp_sdk_chat_header, placeholder, false);
        placeholder.addView(root);
        title = root.findViewById(R.id.crisp_sdk_header_title);
        availability = root.findViewById(R.id.crisp_sdk_header_availability);
        operators = root.findViewById(R.id.crisp_sdk_header_operators);
        channels = root.findViewById(R.id.crisp_sdk_header_channels);
        connection = root.findViewById(R.id.crisp_sdk_header_connection);
        retry = root.findViewById(R.id.crisp_sdk_header_retry);
        // Shown until settings carry a website name.
        title.setText(R.string.crisp_sdk_header_title_default);
    }

    void detach() {
        // Detaching a header already taken out of its placeholder does nothing.
        final ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
    }

    void showSettings(@NonNull SettingsEvent settings) {
        final String website = settings.getWebsite();
        // A null website keeps the title already shown, the default or an earlier name.
        if (website != null) {
            title.setText(website);
        }
        showAvailability(settings.online);
    }

    /**
     * A null session (none stored, or purged) clears the operators.
     */
    void showSession(@Nullable SessionJoinedEvent session) {
        if (session == null) {
            operators.setVisibility(View.GONE);
            return;
        }
        // The session's availability replaces the one set from settings.
        showAvailability(session.isUsersAvailable());

        final Context context = root.getContext();
        final List<Operator> active = session.getActiveOperators();
        final ArrayList<String> names = new ArrayList<>();
        if (active != null) {
            for (Operator operator : active) {
                // Each nickname is cut to its first name, so two operators "Ana Lee" and "Ben Roy"
                // show as "Ana, Ben".
                names.add(TextHelper.getFirstName(context, operator.getNickname()));
            }
        }
        // The text is set even when the list is empty; it then stays hidden.
        operators.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        operators.setText(context.getString(R.string.crisp_sdk_header_operators, TextUtils.join(", ", names)));
    }

    /**
     * The other ways to reach the team, each by its handle; hidden when there are none.
     */
    void showChannels(@NonNull List<ChannelSettings.Channel> list) {
        final ArrayList<String> values = new ArrayList<>();
        for (ChannelSettings.Channel channel : list) {
            values.add(channel.getValue());
        }
        // An empty list hides the line; the text is still formatted, with an empty join.
        channels.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        channels.setText(root.getContext().getString(R.string.crisp_sdk_header_channels, TextUtils.join(", ", values)));
    }

    private void showAvailability(boolean available) {
        availability.setText(available ? R.string.crisp_sdk_header_online : R.string.crisp_sdk_header_away);
    }

    void showConnected(boolean connected) {
        // Any connection change hides a retry button left from an earlier error.
        retry.setVisibility(View.GONE);
        connection.setText(connected ? R.string.crisp_sdk_header_connected : R.string.crisp_sdk_header_disconnected);
    }

    /**
     * A start error offers to try again through the exception's retry action.
     */
    void showError(@NonNull Throwable error) {
        // The error's localized message is formatted into the header string.
        connection.setText(root.getContext().getString(R.string.crisp_sdk_header_error, error.getLocalizedMessage()));
        if (error instanceof ChatInitException) {
            // Only a ChatInitException carries a retry action; any other error hides the button.
            final Runnable retryAction = ((ChatInitException) error).getRetryAction();
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(v -> {
                // The button hides before the action runs, so one tap triggers one retry, and the
                // line reads connecting until the next state arrives.
                retry.setVisibility(View.GONE);
                connection.setText(R.string.crisp_sdk_header_connecting);
                retryAction.run();
            });
        } else {
            retry.setVisibility(View.GONE);
        }
    }
}
