/*
 * Writes outgoing MessageSend objects through the DelegatingAdapterFactory base. For TEXT messages
 * only, it replaces the "content" member with the message text as a bare JSON string; reading adds
 * nothing.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.MessageSend;

/**
 * Writes the content of outgoing text messages as a plain JSON string.
 */
public final class TextContentSerializer extends DelegatingAdapterFactory<MessageSend> {
    TextContentSerializer() {
        super(MessageSend.class);
    }

    @Override
    protected void writeExtras(MessageSend src, JsonElement jsonElement) {
        // Other types keep the content the base wrote. A TEXT message must hold a TextContent, and
        // the written element must be a JSON object, or the cast and getAsJsonObject throw.
        if (src.getType() == ChatMessage.MessageType.TEXT) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            jsonObject.add("content", new JsonPrimitive(((TextContent) src.getContent()).getText()));
        }
    }

    @Override
    protected void readExtras(JsonElement jsonElement, MessageSend dest) {

    }
}
