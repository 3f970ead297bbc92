/*
 * Builds the socket event that asks a plugin to run a named scenario. The target urn is fixed, and
 * the data object pairs the constant action "run" with the caller's scenario.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class SessionPluginAction extends SocketEvent {

    public static final String EVENT = "session:plugin:action";

    private static final class PluginActionData {
        private PluginActionData(@NonNull String scenario) {
            this.action = "run";
            this.scenario = scenario;
        }

        @SerializedName(value = "action")
        private final @NonNull
        String action;

        @SerializedName(value = "scenario")
        private final @NonNull
        String scenario;
    }

    @SerializedName(value = "urn")
    private final @NonNull
    String urn;

    @SerializedName(value = "data")
    private final @NonNull
    PluginActionData data;

    public SessionPluginAction(@NonNull String scenario) {
        // The urn is the same constant for every instance; only the scenario varies.
        this.urn = "urn:crisp.im:bot:0";
        this.eventName = EVENT;
        this.data = new PluginActionData(scenario);
    }
}
