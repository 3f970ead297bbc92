/*
 * Base for Gson-mapped objects whose "settings" key holds a payload, typed by each subclass
 * through a Payload subclass.
 */
package im.crisp.client.internal.extension;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

abstract class SettingsHolder<T extends SettingsHolder.Payload> {

    // region Fields

    @NonNull @SerializedName("settings")
    protected T settings;

    // endregion

    // region Classes

    protected abstract static class Payload {

    }

    // endregion
}
