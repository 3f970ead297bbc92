/*
 * Builds a Participant from a JSON object with optional user_id, type, nickname and avatar
 * members, each used only when it is a JSON string. A string type is converted to Participant.Type
 * through the context, and the avatar string becomes a URL. A participant with an id uses the
 * four-value constructor. One without an id is built only when its type is WEBSITE; every other
 * input, including a non-object element, yields null.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.Participant;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Custom deserializer for {@link Participant}.
 */
public final class UserDeserializer implements JsonDeserializer<Participant> {

    /**
     * Member names read from the participant object.
     */
    private static final String userIdKey = "user_id";

    private static final String typeKey = "type";

    private static final String nicknameKey = "nickname";

    private static final String avatarKey = "avatar";

    @Override
    public Participant deserialize(JsonElement jsonElement,
                                   Type type,
                                   JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        Participant user = null;
        if (jsonElement.isJsonObject()) {
            JsonObject object = jsonElement.getAsJsonObject();

            JsonPrimitive userIdRaw;
            if (object.has(userIdKey)) {
                userIdRaw = object.getAsJsonPrimitive(userIdKey);
            } else {
                userIdRaw = null;
            }
            String id = null;
            // A numeric or boolean user_id is ignored, so {"user_id": 7} leaves id null; the same
            // holds for type, nickname and avatar.
            if (userIdRaw != null && userIdRaw.isString()) {
                id = userIdRaw.getAsString();
            }

            JsonPrimitive typeRaw;
            if (object.has(typeKey)) {
                typeRaw = object.getAsJsonPrimitive(typeKey);
            } else {
                typeRaw = null;
            }
            String typeName = null;
            if (typeRaw != null && typeRaw.isString()) {
                typeName = typeRaw.getAsString();
            }

            Participant.Type participantType = null;
            // The type is converted only when it was a string, and the primitive itself, not
            // typeName, is handed to the context.
            if (typeName != null) {
                participantType = jsonDeserializationContext.deserialize(typeRaw, Participant.Type.class);
            }

            JsonPrimitive nicknameRaw;
            if (object.has(nicknameKey)) {
                nicknameRaw = object.getAsJsonPrimitive(nicknameKey);
            } else {
                nicknameRaw = null;
            }
            String nickname = null;
            if (nicknameRaw != null && nicknameRaw.isString()) {
                nickname = nicknameRaw.getAsString();
            }

            JsonPrimitive avatarRaw;
            if (object.has(avatarKey)) {
                avatarRaw = object.getAsJsonPrimitive(avatarKey);
            } else {
                avatarRaw = null;
            }
            String avatar = null;
            if (avatarRaw != null && avatarRaw.isString()) {
                avatar = avatarRaw.getAsString();
            }

            URL avatarUrl;
            // An absent, non-string or unparseable avatar ends with avatarUrl null rather than
            // failing the whole participant.
            try {
                avatarUrl = new URL(avatar);
            } catch (MalformedURLException e) {
                avatarUrl = null;
            }

            // An object without a string user_id takes the id-less constructor only when its type
            // converts to WEBSITE; with any other type, or none, the result stays null.
            if (id != null) {
                user = new Participant(id, nickname, participantType, avatarUrl);
            } else if (Participant.Type.WEBSITE.equals(participantType)) {
                // A website participant may come without "user_id".
                user = new Participant(participantType, nickname, avatarUrl);
            }
        }

        return user;
    }
}
