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
 * JSON serializer/deserializer for SessionState.Intent.Identity enum
 * Handles conversion between Identity states and their JSON representation:
 * - Boolean false <-> PROVIDED_OR_NOT_REQUIRED state
 * - String "default" <-> UNDECIDED state
 * - String "phone" <-> PHONE state
 * - String "email" <-> EMAIL state
 */
public final class IdentityAdapter
        implements JsonSerializer<SessionState.Intent.Identity>,
        JsonDeserializer<SessionState.Intent.Identity> {

    /**
     * JSON value representing the default identity state
     */
    private static final String DEFAULT_TOKEN = "default";

    /**
     * JSON value representing the email identity state
     */
    private static final String EMAIL_TOKEN = "email";

    /**
     * JSON value representing the phone identity state
     */
    private static final String PHONE_TOKEN = "phone";

    /**
     * Serializes Identity enum to its JSON representation:
     * - UNDECIDED state -> "default" String
     * - PHONE state -> "phone" String
     * - EMAIL state -> "email" String
     * - PROVIDED_OR_NOT_REQUIRED state -> Boolean false
     * - Any other state -> JSON null
     */
    @Override
    public JsonElement serialize(
            final SessionState.Intent.Identity identity,
            final Type typeOfSrc,
            final JsonSerializationContext context
    ) {
        // The four states map one to one onto JSON forms that deserialize accepts, so they
        // round-trip. Any other constant becomes JSON null, which deserialize rejects.
        switch (identity) {
            case UNDECIDED:
                return new JsonPrimitive(DEFAULT_TOKEN);
            case PHONE:
                return new JsonPrimitive(PHONE_TOKEN);
            case EMAIL:
                return new JsonPrimitive(EMAIL_TOKEN);
            case PROVIDED_OR_NOT_REQUIRED:
                return new JsonPrimitive(false);
            default:
                return JsonNull.INSTANCE;
        }
    }

    /**
     * Deserializes JSON representation of identity state back into the enum
     * Handles both String and Boolean input formats
     * Throws JsonParseException if:
     * - The value is neither a String nor a matching Boolean
     * - The String doesn't match any expected identity state
     */
    @Override
    public SessionState.Intent.Identity deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {

        // Both boolean and String values are accepted.
        try {
            // Objects, arrays and JSON null throw IllegalStateException here, which is turned into
            // JsonParseException below.
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            // Handle the case where the value is a boolean (only `false` is accepted)
            if (primitive.isBoolean() && !json.getAsBoolean()) {
                // Boolean true is not accepted and falls through to the final exception.
                return SessionState.Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
            } else if (primitive.isString()) { // If the value is a string

                // Exact, case-sensitive match, and "default" maps to UNDECIDED. Unknown strings
                // fall through to the exception.
                switch (json.getAsString()) {
                    case DEFAULT_TOKEN:
                        return SessionState.Intent.Identity.UNDECIDED;
                    case EMAIL_TOKEN:
                        return SessionState.Intent.Identity.EMAIL;
                    case PHONE_TOKEN:
                        return SessionState.Intent.Identity.PHONE;
                }
            }
        } catch (IllegalStateException exception) {
            // Callers only ever see JsonParseException for malformed identity values.
            throw new JsonParseException(exception);
        }
        // If the value is neither a boolean or a matching string, throw an exception
        throw new JsonParseException(
                "identity field: expected false boolean or String, found " +
                        json.getClass()
        );
    }
}
