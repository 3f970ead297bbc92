/*
 * Builds a MessageUpdatedEvent from an update payload that carries a fingerprint and new content
 * but no type. Unlike the full message parsers, it takes the type from the message that
 * ChatDatabase returns for that fingerprint. An update for a message not found there is logged and
 * dropped. The content is then read with the same TEXT-versus-object rule as the full parser, and
 * caught failures are logged under the message:updated label and give null.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.event.MessageUpdatedEvent;
import im.crisp.client.internal.data.ChatDatabase;

import java.lang.reflect.Type;

public final class MessageUpdatedDeserializer
        implements JsonDeserializer<MessageUpdatedEvent> {
    @Override
    public MessageUpdatedEvent deserialize(JsonElement jsonElement,
                                           Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonObject object = jsonElement.getAsJsonObject();

            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();
            // The lookup must come before content parsing, because the stored message's type
            // decides how "content" is read.
            ChatMessage original = ChatDatabase.getInstance().getMessage(fingerprint);

            if (original == null) {
                Crisp.log(Logger.Level.ERROR,
                        "Crisp",
                        "message:updated: message with fingerprint " + fingerprint + " not found, ignoring...");
                return null;
            }

            MessageType type = original.getType();
            // A stored type with no content class is logged and yields null, as in the full
            // message parser.
            Class<?> instanceType = MessageType.TYPE_TO_CLASS.get(type);

            if (instanceType == null) {
                Crisp.log(Logger.Level.ERROR,
                        "Crisp",
                "message:updated: type field - expected one of [text, file, animation, audio, picker, field, carousel] found "
                                + type
                                + ", ignoring...");
                return null;
            }

            MessageContent messageContent = null;
            JsonElement jsonContent = object.get("content");
            // For example, {"fingerprint": 42, "content": "edited"} against a stored TEXT message
            // gives TextContent("edited"). The same payload against a non-text message throws
            // IllegalStateException at getAsJsonObject, which the catch logs.
            if (type == MessageType.TEXT) {
                // "content" is expected to be a JSON string with the message content.
                if (jsonContent.isJsonPrimitive()
                        && jsonContent.getAsJsonPrimitive().isString()) {
                    messageContent = new TextContent(jsonContent.getAsString());
                }
            } else {
                // "content" is expected to be a JSON object.
                messageContent = context.deserialize(jsonContent.getAsJsonObject(), instanceType);
            }

            // Content stays null when it could not be read.
            if (messageContent != null) {
                // The event holds only the fingerprint and the new content; no other field of the
                // stored message is read here.
                return new MessageUpdatedEvent(fingerprint, messageContent);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException e) {
            Crisp.log(Logger.Level.ERROR,
                    "Crisp",
                    "message:updated: " + jsonElement + "\n"
                            + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Error while parsing message")
                            + " ignoring...");
        }

        // A text update whose content is not a JSON string falls through to here with no log.
        return null;
    }
}
