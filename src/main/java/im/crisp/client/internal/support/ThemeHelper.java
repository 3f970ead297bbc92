/*
 * Static helpers for the chat's look: the theme resource, the contact labels, and the website
 * colour read from ChatDatabase's stored settings. ThemeColors picks which settings to read,
 * fromSettings maps them to a ColorTheme with DEFAULT for anything missing, and ColorTheme
 * resolves its colour resource to a colour int through ContextCompat.
 */
package im.crisp.client.internal.support;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * The chat screen's theme and the website's colour, which its settings name in color_theme.
 */
public final class ThemeHelper {

    // Fields

    /**
     * Resolves the website's colour from the stored settings.
     */
    public static final ThemeColors colorTheme = new ThemeColors();

    // Methods

    /**
     * The chat screen's theme, a MaterialComponents one so that material views inflate.
     */
    @StyleRes
    public static int getThemeResId(@NonNull Context context) {
        return R.style.Theme_Crisp_Chat;
    }

    @NonNull
    private static ColorTheme fromSettings(@Nullable SettingsEvent settings) {
        // Missing settings, or a color_theme value this SDK does not know (Gson gives null), fall
        // back to the default colour.
        if (settings == null || settings.settings == null || settings.settings.colorTheme == null) {
            return ColorTheme.DEFAULT;
        }
        return settings.settings.colorTheme;
    }

    /**
     * The constructor is private, so the static colorTheme is the only instance.
     */
    public static final class ThemeColors {

        private ThemeColors() {
        }

        /**
         * The current website's colour.
         */
        @NonNull
        public ColorTheme getThemeColor() {
            // Reads the stored settings on every call, so a colour from newer settings shows on
            // the next call.
            return fromSettings(ChatDatabase.getInstance().getSettings());
        }

        /**
         * The given website's colour. Only the current website's settings are stored, so another
         * website gets the default colour.
         */
        @NonNull
        public ColorTheme getThemeColor(@NonNull Context context, @NonNull String websiteId) {
            // Uses the context form of getInstance, unlike the no-argument form above.
            final ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
            // The stored website id is compared with equals, and the settings are read only when
            // it matches.
            return websiteId.equals(chatDatabase.getWebsiteId()) ? fromSettings(chatDatabase.getSettings()) : ColorTheme.DEFAULT;
        }
    }

    /**
     * The values of the settings' color_theme.
     */
    public enum ColorTheme {
        /**
         * Each constant holds a colour resource id; the serialized names are the lowercase strings
         * found in color_theme.
         */
        @SerializedName("default")
        DEFAULT(R.color.crisp_sdk_theme_default),
        @SerializedName("black")
        BLACK(R.color.crisp_sdk_theme_black),
        @SerializedName("blue")
        BLUE(R.color.crisp_sdk_theme_blue),
        @SerializedName("brown")
        BROWN(R.color.crisp_sdk_theme_brown),
        @SerializedName("green")
        GREEN(R.color.crisp_sdk_theme_green),
        @SerializedName("grey")
        GREY(R.color.crisp_sdk_theme_grey),
        @SerializedName("orange")
        ORANGE(R.color.crisp_sdk_theme_orange),
        @SerializedName("pink")
        PINK(R.color.crisp_sdk_theme_pink),
        @SerializedName("purple")
        PURPLE(R.color.crisp_sdk_theme_purple),
        @SerializedName("red")
        RED(R.color.crisp_sdk_theme_red),
        @SerializedName("yellow")
        YELLOW(R.color.crisp_sdk_theme_yellow);

        /**
         * A resource id, not a colour; getRegular resolves it against a context, so the context's
         * resources decide the value.
         */
        @ColorRes
        private final int regular;

        ColorTheme(@ColorRes int regular) {
            this.regular = regular;
        }

        @ColorInt
        public final int getRegular(@NonNull Context context) {
            // Resolved on every call; nothing is cached.
            return ContextCompat.getColor(context, regular);
        }

        /**
         * The website was already chosen by getThemeColor(context, websiteId).
         */
        @ColorInt
        public final int getRegular(@NonNull Context context, @NonNull String websiteId) {
            return getRegular(context);
        }
    }

    /**
     * Contact field labels, read from string resources so they follow the app's current resources.
     */
    public static final class ContactLabels {

        private ContactLabels() {
        }

        @NonNull
        public static String getEmailLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_contact_email_label);
        }

        @NonNull
        public static String getPhoneLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_contact_phone_label);
        }
    }
}
