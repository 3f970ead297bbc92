/*
 * Gson-filled set of optional channel handles from the settings payload. isEnabled and getHelpdesk
 * report on the helpdesk URL alone. getChannels turns the other five handles into
 * ChannelSettings.Channel entries and skips any that are null or empty.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.channel.ChannelSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels connected to the website ("channels" of the settings event), each a handle or
 * absent: {helpdesk?, email?, phone?, messenger?, telegram?, whatsapp?}. The helpdesk is the URL
 * of the website's helpdesk; the others are ways to reach the team.
 */
public final class Channels {

    // Fields

    @Nullable
    @SerializedName("helpdesk")
    private String helpdesk;

    @Nullable
    @SerializedName("email")
    private String email;

    @Nullable
    @SerializedName("phone")
    private String phone;

    @Nullable
    @SerializedName("messenger")
    private String messenger;

    @Nullable
    @SerializedName("telegram")
    private String telegram;

    @Nullable
    @SerializedName("whatsapp")
    private String whatsapp;

    // Methods

    /**
     * True when the website's helpdesk is connected, which the helpdesk features need.
     */
    public boolean isEnabled() {
        // An empty string counts as not connected, the same as a missing key.
        return helpdesk != null && !helpdesk.isEmpty();
    }

    /**
     * The URL of the website's helpdesk, null when none is connected.
     */
    @Nullable
    public String getHelpdesk() {
        return helpdesk;
    }

    /**
     * The connected ways to reach the team, in the order declared here.
     */
    @NonNull
    public List<ChannelSettings.Channel> getChannels() {
        // A new list is built on every call, so callers may modify it without touching this
        // object.
        final List<ChannelSettings.Channel> channels = new ArrayList<>();
        // Example: with email and telegram set and phone an empty string, the result is [EMAIL,
        // TELEGRAM] in that order.
        add(channels, ChannelSettings.Channel.Type.EMAIL, email);
        add(channels, ChannelSettings.Channel.Type.PHONE, phone);
        add(channels, ChannelSettings.Channel.Type.MESSENGER, messenger);
        add(channels, ChannelSettings.Channel.Type.TELEGRAM, telegram);
        add(channels, ChannelSettings.Channel.Type.WHATSAPP, whatsapp);
        return channels;
    }

    private static void add(@NonNull List<ChannelSettings.Channel> channels,
                            @NonNull ChannelSettings.Channel.Type type, @Nullable String value) {
        // Empty strings are treated like absent values, so a blank handle never becomes a channel.
        if (value != null && !value.isEmpty()) {
            channels.add(new ChannelSettings.Channel(type, value));
        }
    }
}
