/*
 * Converts MessageOrigin to and from a JSON string. Writing uses getValue. Reading tries the URN
 * prefix first, then each MessageOriginType value, and fails on anything else.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin.MessageOriginType;

import java.lang.reflect.Type;

/**
 * A message origin travels as a string: "chat", "email", or a URN such as
 * "urn:crisp.im:triggers:0" ("urn" alone for a URN origin that keeps none).
 */
public final class MessageOriginAdapter
        implements JsonSerializer<MessageOrigin>, JsonDeserializer<MessageOrigin> {

    @Override
    public JsonElement serialize(MessageOrigin origin, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(origin.getValue());
    }

    @Override
    public MessageOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Objects, arrays and JSON null give no value and go straight to the exception.
        final String value = json.isJsonPrimitive() ? json.getAsString() : null;
        if (value != null) {
            // Checked before the type values, so any string with the URN prefix keeps its full
            // text as a URN origin.
            if (value.startsWith(MessageOrigin.URN_PREFIX)) {
                return new MessageOrigin(value);
            }
            // An exact, case-sensitive match against each type's value.
            for (MessageOriginType type : MessageOriginType.values()) {
                if (type.getValue().equals(value)) {
                    return new MessageOrigin(type);
                }
            }
        }
        // Numbers and booleans are primitives too; they reach here when their text matches
        // nothing.
        throw new JsonParseException("origin field: expected chat, email or urn:*, found " + json);
    }
}
