/*
 * Moves socket events between Gson objects and org.json: fromJson renders a JSONObject back to
 * text and has Gson build the requested class from it, while the to-JSON methods take the opposite
 * path. The name and the creation time are Java transient fields held on the instance. Conversion
 * failures on the way out are logged and become null.
 */
package im.crisp.client.internal.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.serialization.GsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Base of the socket events. Every subclass shown sets eventName in its own constructor rather
 * than reading it from the payload.
 */
public abstract class BaseEvent {

    // Fields

    @SerializedName("eventName")
    @NonNull
    protected transient String eventName;

    // When this instance was built (received or created); not part of the payload
    @SerializedName("eventTimestamp")
    @NonNull
    protected transient Date timestamp = new Date();

    // Methods: Static

    @Nullable
    public static <T> T fromJson(JSONObject jsonObject, Class<T> type) {
        // jsonObject must not be null. Its text is parsed again by Gson, so a shape that doesn't
        // fit type throws instead of giving null.
        return GsonProvider.getGson().fromJson(jsonObject.toString(), type);
    }

    // Methods: Getters

    @NonNull
    public final String getName() {
        // Outbound events are emitted under this name, so a subclass must set it to the server's
        // event name.
        return this.eventName;
    }

    // Methods

    @Nullable
    public JSONObject toJsonObject() {
        // A JSONException is logged and turned into null, so callers must handle a null result.
        try {
            // All fields of the runtime subclass go through Gson's text and are parsed again into
            // a JSONObject, the form the socket client emits.
            return new JSONObject(GsonProvider.getGson().toJson(this));
        } catch (JSONException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
    }

    // Serializes with the pretty-printing Gson instance
    @Nullable
    public JSONObject toPrettyJsonObject() {
        try {
            // Same path as toJsonObject: a parsed JSONObject keeps no whitespace, so the result
            // holds the same content and only the intermediate text is indented.
            return new JSONObject(GsonProvider.getPrettyGson().toJson(this));
        } catch (JSONException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
    }

}
