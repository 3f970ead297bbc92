/*
 * Holds the prelude reply as Gson reads it: an optional socket URL and a server timestamp, whose
 * long value matches the type of the t query in SettingsService.getSettings.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Body of the settings prelude: where the website's socket is, and the server time that the
 * settings request then carries.
 */
public final class PreludeResponse {

    // Fields

    @SerializedName("socket_url")
    @Nullable
    private URL socketUrl;

    /**
     * A reply without this key leaves the field at its Java default of 0.
     */
    @SerializedName("timestamp")
    private long timestamp;

    // Methods: Getters

    @Nullable
    public URL getSocketUrl() {
        return this.socketUrl;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
