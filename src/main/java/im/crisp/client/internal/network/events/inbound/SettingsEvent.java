package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.model.Channels;
import im.crisp.client.internal.extension.ExtensionType;
import im.crisp.client.internal.extension.PluginSettings;
import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * Payload data for `settings` event
 * <p>
 * DataObject:
 * {@code
 * {
 *      channels: {...},
 *      domain: string,
 *      mailer: string,
 *      online: boolean,
 *      operators: [...],
 *      settings: {...},
 *      trial: boolean,
 *      website: string,
 *      websiteID: string,
 *      socketURL: string,
 *      plugins?: JSONObject
 * }
 * }
 */
public final class SettingsEvent extends BaseEvent implements Serializable {
    /**
     * Event name
     */
    public static final String NAME = "settings";

    public static final String SETTINGS = "settings";

    public static final String PLUGINS = "plugins";

    /**
     * Default serial version id
     */
    static final long serialVersionUID = 1L;

    /**
     * Connected channels
     */
    @SerializedName("channels")
    public Channels channels;

    /**
     * Current domain
     */
    @SerializedName("domain")
    public String domain;

    /**
     * Current mailer server
     */
    @SerializedName("mailer")
    public String mailer;

    /**
     * Flag indicating service is online or offline.
     */
    @SerializedName("online")
    public boolean online;

    /**
     * List of operators
     */
    @SerializedName("operators")
    public List<Operator> operators;

    /**
     * Current website settings
     */
    @SerializedName("settings")
    public WebsiteSettings settings;

    /**
     * Flag indicating trial status
     */
    @SerializedName("trial")
    public boolean trial;

    /**
     * Current website URL
     */
    @SerializedName("website")
    public String website;

    /**
     * Current website identifier
     */
    @SerializedName("websiteID")
    @NonNull
    private String websiteId;

    /**
     * Current website socket URL
     */
    @SerializedName("socketURL")
    @NonNull
    private URL socketUrl;

    /**
     * Current website settings for plugins.
     */
    @SerializedName("plugins")
    public JsonObject plugins;

    /**
     * Plugins config
     */
    @Nullable
    private transient PluginSettings config;

    /**
     * Setting the name here means every instance carries the 'settings' name, whether Gson or a
     * caller creates it.
     */
    public SettingsEvent() {
        this.eventName = NAME;
    }

    /**
     * Custom method to be called for the Serializable interface, when serializing.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // config is transient, so it survives only if this Gson instance writes transient fields.
        // readObject must use the same instance to read it back.
        out.writeObject(GsonProvider.getGsonWithTransient().toJson(this));
    }

    /**
     * Custom method to be called for the Serializable interface, when deserializing.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, JsonParseException {
        // This mirrors writeObject: it parses a temporary event and copies every field, including
        // config. A new field must also be copied here.
        SettingsEvent event = GsonProvider.getGsonWithTransient().fromJson((String) in.readObject(), SettingsEvent.class);

        // The name is reset to NAME rather than copied from the parsed event.
        this.eventName = NAME;
        this.timestamp = event.timestamp;
        this.channels = event.channels;
        this.domain = event.domain;
        this.mailer = event.mailer;
        this.online = event.online;
        this.operators = event.operators;
        this.settings = event.settings;
        this.trial = event.trial;
        this.website = event.website;
        this.websiteId = event.websiteId;
        this.socketUrl = event.socketUrl;
        this.plugins = event.plugins;
        this.config = event.config;
    }

    /**
     * Get the current website domain.
     *
     * @return Website domain
     */
    @NonNull
    public String getDomain() {
        return domain;
    }

    /**
     * Get the current website.
     *
     * @return Website URL
     */
    @NonNull
    public String getWebsite() {
        return website;
    }

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(@NonNull String websiteID) {
        this.websiteId = websiteID;
    }

    /**
     * Get the Website Socket Server URL
     *
     * @return Website Socket Server URL
     */
    @NonNull
    public URL getSocketUrl() {
        return socketUrl;
    }

    /**
     * Set the Website Socket Server URL
     *
     * @param socketURL The new Website Socket Server URL
     */
    public void setSocketUrl(@NonNull URL socketURL) {
        this.socketUrl = socketURL;
    }

    /**
     * Check whether the plugins settings contain the given extension.
     *
     * @param extensionType the extension to look up
     */
    public boolean hasPlugin(@NonNull ExtensionType extensionType) {
        // Without a plugins object no plugin is reported. The lookup key is the extension type's
        // value string.
        if (plugins != null) {
            return plugins.has(extensionType.getValue());
        }
        return false;
    }

    public boolean isHelpdeskEnabled() {
        // This needs settings, the helpdesk link and enabled channels all true. Missing settings
        // return false.
        if (settings == null || !settings.isHelpdeskLinkEnabled() || !channels.isEnabled()) {
            return false;
        }
        return true;
    }

    public boolean isHelpdeskOnly() {
        // This builds on isHelpdeskEnabled and also requires helpdesk-only.
        if (!isHelpdeskEnabled() || !settings.isHelpdeskOnly()) {
            return false;
        }
        return true;
    }

    public boolean isVisitorComposeAllowed() {
        // Unlike most checks here, missing settings give true, and only loaded settings can deny.
        // isOperatorPrivacyOff follows the same rule.
        if (settings != null && !settings.isVisitorCompose()) {
            return false;
        }
        return true;
    }

    public boolean isOperatorPrivacyOff() {
        if (settings != null && !settings.isOperatorPrivacyOff()) {
            return false;
        }
        return true;
    }

    public boolean isWaitGame() {
        // Missing settings give false, as in isHideVacation and isAllLocalesBlocked.
        if (settings == null || !settings.isWaitGame()) {
            return false;
        }
        return true;
    }

    public boolean isHideVacation() {
        if (settings == null || !settings.isHideVacation()) {
            return false;
        }
        return true;
    }

    public boolean isAllLocalesBlocked() {
        if (settings == null || !settings.isAllLocalesBlocked()) {
            return false;
        }
        return true;
    }

    public void normalizeBlockedLocales() {
        // Nothing happens until settings are loaded.
        if (settings != null) {
            settings.normalizeBlockedLocales();
        }
    }

    @Nullable
    public PluginSettings getConfig() {
        return config;
    }

    public void setConfig(@NonNull PluginSettings config) {
        this.config = config;
    }
}
