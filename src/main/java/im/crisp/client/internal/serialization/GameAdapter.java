package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.SessionState;

import java.lang.reflect.Type;

/**
 * JSON serializer/deserializer for SessionState.Intent.Game enum.
 * Handles conversion between Game states and their JSON representation:
 * - Boolean false <-> ALREADY_PLAYED_OR_DECLINED state
 * - String "default" <-> POSSIBLE state
 * - JSON null <-> null value
 */
public final class GameAdapter
        implements JsonSerializer<SessionState.Intent.Game>,
        JsonDeserializer<SessionState.Intent.Game> {

    /**
     * JSON value representing the POSSIBLE game state
     */
    private static final String DEFAULT_TOKEN = "default";

    /**
     * Serializes Game enum to its JSON representation.
     */
    @Override
    public JsonElement serialize(
            final SessionState.Intent.Game game,
            final Type typeOfSrc,
            final JsonSerializationContext context
    ) {
        // Only POSSIBLE and ALREADY_PLAYED_OR_DECLINED have a JSON form. Any other constant is
        // written as JSON null, which deserialize reads back as null.
        switch (game) {
            case POSSIBLE:
                return new JsonPrimitive(DEFAULT_TOKEN);
            case ALREADY_PLAYED_OR_DECLINED:
                return new JsonPrimitive(false);
            default:
                return JsonNull.INSTANCE;
        }
    }

    /**
     * Deserializes JSON representation of game state back into a Game enum value.
     * Handles both String and Boolean input formats.
     */
    @Override
    public SessionState.Intent.Game deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {

        // JSON null maps to a null value
        if (json.isJsonNull()) return null;

        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            // Handle the case where it is a boolean value (only `false` is accepted)
            if (primitive.isBoolean()) {
                // Boolean true is rejected: it skips this return and reaches the exception below.
                if (!json.getAsBoolean()) return SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED;
            } else if (primitive.isString() && DEFAULT_TOKEN.equals(json.getAsString())) {
                // The token for POSSIBLE is "default", not the constant's name.
                return SessionState.Intent.Game.POSSIBLE;
            }
        } catch (IllegalStateException ex) {
            throw new JsonParseException(ex);
        }
        // Reached for true, for any string other than "default", and for numbers.
        throw new JsonParseException(
                "game field: expected false boolean, default String or null, found " +
                        json.getClass()
        );
    }
}
