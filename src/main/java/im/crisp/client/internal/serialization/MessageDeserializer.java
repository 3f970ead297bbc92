/*
 * Turns an incoming message JSON object into an event of type T. The shared message fields are
 * read here, and subclasses supply only the construction step, through createMessage. deserialize
 * reads each field in turn and passes enums, dates, previews, the user and non-text content to the
 * Gson context. It then maps the message type to a content class through
 * MessageType.TYPE_TO_CLASS. Subclasses must set eventName before any parse, since it prefixes
 * both error logs. Caught parse failures and an unknown type are logged and yield null; unreadable
 * text content yields null with no log.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageSender;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.preview.MessagePreview;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Common logic for message deserializers.
 */
abstract class MessageDeserializer<T> implements JsonDeserializer<T> {

    /**
     * Event label used as the prefix of both error logs; only subclass constructors assign it, and
     * the base class gives it no value.
     */
    @NonNull
    protected String eventName;

    @Override
    @Nullable
    public T deserialize(JsonElement jsonElement,
                         Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {
        // ClassCastException, IllegalArgumentException, IllegalStateException and
        // JsonParseException from any step below are caught at the end, logged with the raw JSON,
        // and turn into a null result.
        try {
            JsonObject object = jsonElement.getAsJsonObject();

            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();
            MessageSender from = context.deserialize(object.getAsJsonPrimitive("from"), MessageSender.class);

            // Optional flag where absence means false, so {"is_me": true} gives true and {} gives
            // false; read, removed and automated follow the same rule.
            boolean isFromMe = object.has("is_me") && object.getAsJsonPrimitive("is_me").getAsBoolean();

            MessageOrigin origin;
            // An absent key and an explicit JSON null are treated alike: both fall back to a CHAT
            // origin instead of being handed to the context.
            if (object.has("origin") && !object.get("origin").isJsonNull()) {
                origin = context.deserialize(object.getAsJsonPrimitive("origin"), MessageOrigin.class);
            } else {
                origin = new MessageOrigin(MessageOrigin.MessageOriginType.CHAT);
            }

            // Previews stay null, not an empty list, when the key is absent or null; createMessage
            // takes them as @Nullable.
            List<MessagePreview> linkPreviews = null;
            if (object.has("preview") && !object.get("preview").isJsonNull()) {
                linkPreviews = context.deserialize(
                        object.getAsJsonArray("preview"),
                        ChatMessage.PREVIEW_LIST_TYPE);
            }

            boolean isRead = object.has("read")
                    && object.getAsJsonPrimitive("read").getAsBoolean();

            Date timestamp = context.deserialize(object.getAsJsonPrimitive("timestamp"), Date.class);

            Participant user = context.deserialize(object.getAsJsonObject("user"), Participant.class);

            boolean isRemoved = object.has("removed")
                    && object.getAsJsonPrimitive("removed").getAsBoolean();

            boolean isAutomated = object.has("automated")
                    && object.getAsJsonPrimitive("automated").getAsBoolean();

            MessageType type = context.deserialize(object.getAsJsonPrimitive("type"),
                    MessageType.class);
            // A type with no entry in TYPE_TO_CLASS gives a null class, which stops parsing with a
            // log naming the type that was found.
            Class<?> instanceType = MessageType.TYPE_TO_CLASS.get(type);

            if (instanceType == null) {
                Crisp.log(Logger.Level.ERROR,
                        "Crisp",
                        eventName + ": type field - expected one of [text, file, animation, audio, picker, field, carousel] found "
                                + type
                                + ", ignoring...");
                return null;
            }

            // For non-TEXT types, getAsJsonObject throws IllegalStateException when "content" is
            // not an object; the catch below logs that failure.
            MessageContent content = null;
            JsonElement jsonContent = object.get("content");
            // For TEXT the mapped class is not used, and content is read directly as a string:
            // "content": "hi" becomes TextContent("hi"), while an object or number leaves content
            // null.
            if (type == MessageType.TEXT) {
                // "content" is expected to be a JSON string with the message content.
                if (jsonContent.isJsonPrimitive()
                        && jsonContent.getAsJsonPrimitive().isString()) {
                    content = new TextContent(jsonContent.getAsString());
                }
            } else {
                // "content" is expected to be a JSON object.
                content = context.deserialize(jsonContent.getAsJsonObject(), instanceType);
            }

            // Content stays null when it could not be read.
            if (content != null) {
                // isRemoved and isAutomated are always passed along; each subclass decides which
                // values its event keeps.
                return createMessage(content, fingerprint, from, isFromMe, origin, linkPreviews,
                        timestamp, type, isRead, user, isRemoved, isAutomated);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException e) {
            Crisp.log(Logger.Level.ERROR,
                    "Crisp",
                    eventName + ": " + jsonElement + "\n"
                            + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Error while parsing message")
                            + " ignoring...");
        }

        // Reached after a caught failure or when content stayed null; the second case returns null
        // without any log.
        return null;
    }

    /**
     * Creates the event object from the parsed message fields.
     */
    protected abstract T createMessage(@NonNull MessageContent content,
                                       long fingerprint,
                                       @NonNull MessageSender from,
                                       boolean isFromMe,
                                       @NonNull MessageOrigin origin,
                                       @Nullable List<MessagePreview> linkPreviews,
                                       @NonNull Date timestamp,
                                       @NonNull MessageType type,
                                       boolean isRead,
                                       @Nullable Participant user,
                                       boolean isRemoved,
                                       boolean isAutomated);

}
