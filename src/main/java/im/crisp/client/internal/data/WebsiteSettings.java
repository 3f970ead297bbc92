/*
 * Holds the website's chat widget settings, which Gson fills from the JSON keys named in each
 * @SerializedName, plus a shared DEFAULT instance built by createDefault. Callers read the flags
 * directly or through small query methods that combine them. Contact options come from
 * emailVisitors and phoneVisitors, and identification is forced only when one of those is on.
 * Locale blocking matches the device's lowercased locale tags against blockedLocales, and
 * normalizeBlockedLocales cuts each entry to the text before its first hyphen and swaps in a new
 * list.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.support.ThemeHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fields are public and non-final so Gson can set them by reflection; a key missing from the JSON
 * leaves the Java default (false or null), not the value chosen in createDefault.
 */
public final class WebsiteSettings {

    /**
     * createDefault can use DEFAULT_STRING even though it is declared below, because a
     * compile-time String constant is inlined rather than read from a field that is not yet set.
     */
    public static final WebsiteSettings DEFAULT = createDefault();

    // region Constants

    public static final String DEFAULT_STRING = "default";

    // endregion

    // region Fields

    /* Yes */ @SerializedName("activity_metrics")
    public boolean activityMetrics;

    /* (empty) */ @SerializedName("allowed_pages")
    public List<String> allowedPages;

    /* No */ @SerializedName("availability_tooltip")
    public boolean availabilityTooltip;

    /* (empty unless configured) */ @SerializedName("blocked_countries")
    public List<String> blockedCountries;

    /* (empty unless configured) */ @SerializedName("blocked_ips")
    public List<String> blockedIps;

    /* (empty unless configured) */ @SerializedName("blocked_locales")
    public List<String> blockedLocales;

    /* (empty unless configured) */ @SerializedName("blocked_pages")
    public List<String> blockedPages;

    /* No */ @SerializedName("check_domain")
    public boolean checkDomain;

    /* Default */ @SerializedName("color_theme")
    public ThemeHelper.ColorTheme colorTheme;

    /* Yes */ @SerializedName("email_visitors")
    public boolean emailVisitors;

    /* Yes */ @SerializedName("enrich")
    public boolean enrich;

    /* Yes */ @SerializedName("file_transfer")
    public boolean fileTransfer;

    /* No */ @SerializedName("force_identify")
    public boolean forceIdentify;

    /* Yes */ @SerializedName("helpdesk_link")
    public boolean helpdeskLink;

    /* No */ @SerializedName("helpdesk_only")
    public boolean helpdeskOnly;

    /* No */ @SerializedName("hide_on_away")
    public boolean hideOnAway;

    /* No */ @SerializedName("hide_on_mobile")
    public boolean hideOnMobile;

    /* No */ @SerializedName("hide_vacation")
    public boolean hideVacation;

    /* No */ @SerializedName("ignore_privacy")
    public boolean ignorePrivacy;

    /* Yes */ @SerializedName("junk_filter")
    public boolean junkFilter;

    /* No */ @SerializedName("last_operator_face")
    public boolean lastOperatorFace;

    /* (empty) */ @SerializedName("locale")
    public String locale;

    /* None */ @SerializedName("logo")
    @Nullable public URL logo;

    /* No */ @SerializedName("ongoing_operator_face")
    public boolean ongoingOperatorFace;

    /* No */ @SerializedName("operator_privacy")
    public boolean operatorPrivacy;

    /* No */ @SerializedName("phone_visitors")
    public boolean phoneVisitors;

    /* No */ @SerializedName("position_reverse")
    public boolean positionReverse;

    /* Yes */ @SerializedName("rating")
    public boolean rating;

    /* Yes */ @SerializedName("status_health_dead")
    public boolean statusHealthDead;

    /**
     * Set to DEFAULT_STRING in createDefault.
     */
    @SerializedName("text_theme")
    public String textTheme;

    /**
     * Set to "line-in-motion" in createDefault.
     */
    @SerializedName("tile")
    public String tile;

    /* Yes */ @SerializedName("transcript")
    public boolean transcript;

    /* Yes */ @SerializedName("visitor_compose")
    public boolean visitorCompose;

    /* Enabled */
    @SerializedName("wait_game")
    public boolean waitGame;

    /**
     * Set to DEFAULT_STRING in createDefault.
     */
    @SerializedName("welcome_message")
    public String welcomeMessage;

    // endregion

    // region Methods

    private static WebsiteSettings createDefault() {
        // Lists are set to Collections.emptyList(), which cannot be modified, so code that changes
        // blockedLocales must replace the list rather than add to it.
        final WebsiteSettings settings = new WebsiteSettings();
        settings.activityMetrics = true;
        settings.allowedPages = Collections.emptyList();
        settings.availabilityTooltip = false;
        settings.blockedCountries = Collections.emptyList();
        settings.blockedIps = Collections.emptyList();
        settings.blockedLocales = Collections.emptyList();
        settings.blockedPages = Collections.emptyList();
        settings.checkDomain = false;
        settings.colorTheme = ThemeHelper.ColorTheme.DEFAULT;
        settings.emailVisitors = true;
        settings.enrich = true;
        settings.fileTransfer = true;
        settings.forceIdentify = false;
        settings.helpdeskLink = true;
        settings.helpdeskOnly = false;
        settings.hideOnAway = false;
        settings.hideOnMobile = false;
        settings.hideVacation = false;
        settings.ignorePrivacy = false;
        settings.junkFilter = true;
        settings.lastOperatorFace = false;
        settings.locale = "";
        settings.logo = null;
        settings.ongoingOperatorFace = false;
        settings.operatorPrivacy = false;
        settings.phoneVisitors = false;
        settings.positionReverse = false;
        settings.rating = true;
        settings.statusHealthDead = true;
        settings.textTheme = DEFAULT_STRING;
        settings.tile = "line-in-motion";
        settings.transcript = true;
        settings.visitorCompose = true;
        settings.waitGame = true;
        settings.welcomeMessage = DEFAULT_STRING;
        return settings;
    }

    public boolean hasVisitorContact() {
        return this.emailVisitors || this.phoneVisitors;
    }

    /**
     * forceIdentify alone is not enough: with both contact channels off there is nothing to ask
     * for, so the result is false.
     */
    public boolean shouldForceIdentify() {
        return this.hasVisitorContact() && this.forceIdentify;
    }

    /**
     * Builds a new set on each call, iterated in declaration order (EMAIL before PHONE); it is
     * empty when both flags are false.
     */
    public EnumSet<ContactMethod> getContactMethods() {
        final EnumSet<ContactMethod> methods = EnumSet.noneOf(ContactMethod.class);
        if (this.emailVisitors) {
            methods.add(ContactMethod.EMAIL);
        }
        if (this.phoneVisitors) {
            methods.add(ContactMethod.PHONE);
        }
        return methods;
    }

    public boolean isHelpdeskLinkEnabled() {
        return helpdeskLink;
    }

    public boolean isHelpdeskOnly() {
        return helpdeskOnly;
    }

    public boolean isVisitorCompose() {
        return visitorCompose;
    }

    /**
     * Inverts operatorPrivacy, so the default of false yields true.
     */
    public boolean isOperatorPrivacyOff() {
        return !operatorPrivacy;
    }

    public boolean isWaitGame() {
        return waitGame;
    }

    public boolean isHideVacation() {
        return hideVacation;
    }

    /**
     * True only when every tag from ClientUtils.getLocaleTags(true) is in blockedLocales; the loop
     * stops at the first tag not found, and an empty tag list yields true. Example: tags "en" and
     * "fr" with blockedLocales ["en"] give false at "fr".
     */
    public boolean isAllLocalesBlocked() {
        boolean allBlocked = true;
        final List<String> localeTags = ClientUtils.getLocaleTags(true);
        for (final Iterator<String> i = localeTags.iterator(); allBlocked && i.hasNext(); ) {
            // Lowercasing with Locale.ROOT keeps the result independent of the device locale;
            // contains is case-sensitive, so blockedLocales entries must be lowercase to match.
            final String locale = i.next().toLowerCase(Locale.ROOT);
            if (!blockedLocales.contains(locale)) {
                allBlocked = false;
            }
        }
        return allBlocked;
    }

    /**
     * Keeps the text before the first hyphen, so "en-US" becomes "en" and "fr" stays "fr"; case is
     * not changed.
     */
    public void normalizeBlockedLocales() {
        final List<String> normalized = new ArrayList<>(blockedLocales.size());
        for (final String locale : blockedLocales) {
            final String[] tags = locale.split("-");
            normalized.add(tags[0]);
        }
        // Assigning a new list instead of editing in place also works when blockedLocales is the
        // unmodifiable empty list from DEFAULT.
        blockedLocales = normalized;
    }

    // endregion

    // region Enumerators

    public enum ContactMethod {
        EMAIL("email"),
        PHONE("phone");

        @NonNull private final String value;

        ContactMethod(@NonNull final String pValue) {
            value = pValue;
        }

        public final String getValue() {
            return value;
        }

        /**
         * Uses the themed label from ThemeHelper when Crisp.getAppContext() returns a context;
         * otherwise it falls back to the value with its first letter uppercased, so "phone"
         * becomes "Phone".
         */
        public final String getLabel() {
            final Context context = Crisp.getAppContext();
            if (null != context) {
                switch (this) {
                    case EMAIL:
                        return ThemeHelper.ContactLabels.getEmailLabel(context);
                    case PHONE:
                        return ThemeHelper.ContactLabels.getPhoneLabel(context);
                }
            }
            return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
        }
    }

    // endregion
}
