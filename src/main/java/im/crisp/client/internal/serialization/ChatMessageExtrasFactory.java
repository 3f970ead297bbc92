package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;

/**
 * Factory that enhances JSON serialization/deserialization for ChatMessage objects.
 * Extends the delegating adapter pattern to apply custom serialization logic
 * specific to chat messages, particularly for handling message content.
 */
public final class ChatMessageExtrasFactory extends DelegatingAdapterFactory<ChatMessage> {

    /**
     * Package-private, so only classes in this package, such as GsonProvider, can create it.
     */
    ChatMessageExtrasFactory() {
        super(ChatMessage.class);
    }

    /**
     * Writes the text of text messages as a plain "content" string.
     */
    @Override
    protected void writeExtras(ChatMessage value, JsonElement jsonElement) {
        // For TEXT messages the content must be a TextContent, or the cast throws. add replaces
        // any "content" member the delegate already wrote with the plain text.
        if (value.getType() == ChatMessage.MessageType.TEXT) {

            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            final String text = ((TextContent) value.getContent()).getText();
            jsonObject.add("content", new JsonPrimitive(text));
        }
    }

    /**
     * No extra properties are read.
     */
    @Override
    protected void readExtras(JsonElement jsonElement, ChatMessage value) {

    }
}
