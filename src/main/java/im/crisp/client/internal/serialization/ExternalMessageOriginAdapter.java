/*
 * Bridges the public Message.Origin enum and the internal MessageOrigin by constant name. Both
 * directions go through the context, so the JSON form is whatever MessageOrigin's own adapter
 * writes and reads.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin;

import java.lang.reflect.Type;

/**
 * The public origin travels as the internal one does ("chat", "email", "urn:*"); a URN is written
 * back as its type, the public origin keeping no URN.
 */
public final class ExternalMessageOriginAdapter
        implements JsonSerializer<Message.Origin>, JsonDeserializer<Message.Origin> {

    @Override
    public JsonElement serialize(Message.Origin origin, Type typeOfSrc, JsonSerializationContext context) {
        // The public constant's name must exist in MessageOriginType, or valueOf throws
        // IllegalArgumentException.
        return context.serialize(new MessageOrigin(MessageOrigin.MessageOriginType.valueOf(origin.name())));
    }

    @Override
    public Message.Origin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final MessageOrigin origin = context.deserialize(json, MessageOrigin.class);
        // Only the type is kept: a URN string read here comes back as the bare type constant.
        return Message.Origin.valueOf(origin.getType().name());
    }
}
