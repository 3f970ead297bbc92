package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.preview.MessagePreview;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * JSON deserializer for ChatMessage objects with transient field support
 * Extends MessageDeserializer to handle both persistent and temporary message attributes
 */
public final class ChatMessageAdapter extends MessageDeserializer<ChatMessage> {

    public ChatMessageAdapter() {
        // eventName labels the warning logged when transient fields fail to parse.
        super.eventName = ChatMessage.class.getSimpleName();
    }

    /**
     * Deserializes JSON into a ChatMessage including both standard and transient fields.
     * Handles optional message properties with appropriate defaults.
     */
    @Override
    public ChatMessage deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {

        // Deserialize standard message fields through parent class
        final ChatMessage message = super.deserialize(json, typeOfT, context);
        // A null from the base deserializer is returned as is. Transient fields are applied only
        // to a message that was built.
        if (message == null) return null;

        // Handle transient message fields that need validation
        try {
            // A non-object element throws IllegalStateException here. It is caught below, and the
            // message stays as the base deserializer built it.
            final JsonObject payload = json.getAsJsonObject();

            // Parse optional send timestamp
            Date sendTimestamp = null;
            final JsonElement sendTimestampElement = payload.has("sendTimestamp")
                    ? payload.get("sendTimestamp")
                    : null;
            // A missing key and an explicit JSON null both leave sendTimestamp null, which falls
            // back to the message timestamp below.
            if (sendTimestampElement != null && !sendTimestampElement.isJsonNull()) {
                // Going through the context routes the value to the registered Date adapter.
                sendTimestamp = context.deserialize(
                        sendTimestampElement.getAsJsonPrimitive(),
                        Date.class
                );
            }

            // Parse optional boolean flags with false as default
            final boolean delivering = payload.has("delivering")
                    && payload.getAsJsonPrimitive("delivering").getAsBoolean();
            // Each flag is false when its key is absent. A non-boolean primitive is read through
            // its string form, so only "true" in any letter case gives true.
            final boolean deliveryFailed = payload.has("deliveryFailed")
                    && payload.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
            final boolean isFirstMessageStreak = payload.has("isFirstMessageStreak")
                    && payload.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
            final boolean isLastMessageStreak = payload.has("isLastMessageStreak")
                    && payload.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
            final boolean displayReadMark = payload.has("displayReadMark")
                    && payload.getAsJsonPrimitive("displayReadMark").getAsBoolean();

            // If send timestamp is null, use the message timestamp instead
            if (sendTimestamp == null) {
                // Example: a message stamped T with no sendTimestamp gets sendTimestamp T, so the
                // field is never left null after this block.
                sendTimestamp = message.getTimestamp();
            }

            // Apply all transient fields to the message object
            message.setSendTimestamp(sendTimestamp);
            // Every value is read before the first setter, so a parse failure above applies none
            // of them rather than only some.
            message.setDelivering(delivering);
            message.setDeliveryFailed(deliveryFailed);
            message.setFirstMessageStreak(isFirstMessageStreak);
            message.setLastMessageStreak(isLastMessageStreak);
            message.setDisplayReadMark(displayReadMark);

        } catch (IllegalStateException | JsonParseException exception) {
            // Log parsing errors but continue with partially-parsed message
            Crisp.log(
                    Logger.Level.WARN,
                    "Crisp",
                    super.eventName + ": " +
                            json + "\n" +
                            (exception.getLocalizedMessage() == null
                                    ? "Error while parsing transient fields of message"
                                    : exception.getLocalizedMessage()) +
                            " ignoring..."
            );
        }

        // The message is returned even after a logged failure. Its transient fields then keep the
        // values createMessage gave them.
        return message;
    }

    /**
     * Factory method required by abstract parent class.
     * Creates a new ChatMessage instance with all required and optional fields.
     */
    @Override
    protected ChatMessage createMessage(
            @NonNull MessageContent content,
            long fingerprint,
            @NonNull ChatMessage.MessageSender sender,
            boolean isSentByMe,
            @NonNull ChatMessage.MessageOrigin origin,
            @Nullable List<MessagePreview> linkPreviews,
            @NonNull Date timestamp,
            @NonNull ChatMessage.MessageType type,
            boolean read,
            @Nullable Participant user,
            boolean isRemoved,
            boolean isAutomated
    ) {
        return new ChatMessage(
                content,
                fingerprint,
                sender,
                isSentByMe,
                origin,
                linkPreviews,
                timestamp,
                type,
                read,
                user,
                isRemoved,
                isAutomated
        );
    }
}
