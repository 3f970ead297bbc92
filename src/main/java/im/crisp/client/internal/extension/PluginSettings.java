package im.crisp.client.internal.extension;

/**
 * The customization plugin of the settings event ({settings: {...}}), read by SettingsSerializer.
 * The SDK reads none of its settings.
 */
public final class PluginSettings extends SettingsHolder<PluginSettings.Settings> {

    // Classes

    public static final class Settings extends SettingsHolder.Payload {
    }
}
