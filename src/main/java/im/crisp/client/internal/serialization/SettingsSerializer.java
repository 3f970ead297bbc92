/*
 * Adds settings-specific reading to a SettingsEvent through the DelegatingAdapterFactory base,
 * which it constructs for SettingsEvent.class; writing adds nothing. On read it inspects the raw
 * JSON object. A null or empty "settings" value swaps in WebsiteSettings.DEFAULT. An object under
 * the customization key of "plugins" is parsed into PluginSettings and passed to setConfig. A
 * failed plugin parse is logged and otherwise ignored.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.extension.ExtensionType;
import im.crisp.client.internal.extension.PluginSettings;

/**
 * Reads the settings and the customization plugin of a {@link SettingsEvent}.
 */
public final class SettingsSerializer extends DelegatingAdapterFactory<SettingsEvent> {
    SettingsSerializer() {
        super(SettingsEvent.class);
    }

    @Override
    protected void writeExtras(SettingsEvent src, JsonElement jsonElement) {

    }

    @Override
    protected void readExtras(JsonElement jsonElement, SettingsEvent dest) {
        JsonObject root = null;
        // A non-object root skips all handling, leaving dest unchanged by this method.
        if (jsonElement.isJsonObject()) {
            root = jsonElement.getAsJsonObject();
        }
        if (root != null) {
            JsonElement settingsRaw = root.get("settings");
            // Null or empty settings fall back to the default settings
            if (settingsRaw.isJsonNull()
                    || (settingsRaw.isJsonObject() && settingsRaw.getAsJsonObject().size() == 0)) {
                // For example, "settings": null and "settings": {} both end with
                // WebsiteSettings.DEFAULT; a non-empty object is not touched here.
                dest.settings = WebsiteSettings.DEFAULT;
            }

            // Read the customization plugin
            JsonElement pluginsRaw = root.get("plugins");
            JsonElement customizationRaw;
            // The assignment inside the condition reads the entry under
            // ExtensionType.CUSTOMIZATION's value only when "plugins" is an object. The entry is
            // parsed only when it exists and is itself an object; anything else is skipped without
            // a log.
            if (pluginsRaw.isJsonObject() &&
                    (customizationRaw = pluginsRaw.getAsJsonObject().get(ExtensionType.CUSTOMIZATION.getValue())) != null &&
                    customizationRaw.isJsonObject()) {

                try {
                    // Uses the shared Gson from GsonProvider, since readExtras is given no
                    // deserialization context.
                    dest.setConfig(GsonProvider.getGson().fromJson(customizationRaw, PluginSettings.class));
                } catch (JsonParseException e) {
                    // When fromJson throws, setConfig is not called, so dest keeps whatever config
                    // it already had.
                    Crisp.log(Logger.Level.ERROR,
                            "Crisp",
                            "Settings - "
                                    + "Failed to load customization plugin."
                                    + "(cause: "
                                    + e.getLocalizedMessage()
                                    + "). Ignoring...");
                }
            }
        }
    }
}
