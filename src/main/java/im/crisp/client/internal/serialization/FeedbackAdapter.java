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
 * JSON serializer/deserializer for SessionState.Intent.Feedback enum
 * Handles conversion between Feedback states and their JSON representation:
 * - Boolean false <-> IGNORE state
 * - "default" String <-> DEFAULT state
 * - "rate" String <-> RATE state
 * - "submitted" String <-> SUBMITTED state
 */
public final class FeedbackAdapter
        implements JsonSerializer<SessionState.Intent.Feedback>,
        JsonDeserializer<SessionState.Intent.Feedback> {

    /**
     * JSON value representing the default feedback state
     */
    private static final String DEFAULT_TOKEN = "default";

    /**
     * JSON value representing the rate feedback state
     */
    private static final String RATE_TOKEN = "rate";

    /**
     * The value used to represent an ignored feedback state in serialization.
     */
    private static final boolean IGNORE_VALUE = false;

    /**
     * JSON value representing the submitted feedback state
     */
    private static final String SUBMITTED_TOKEN = "submitted";

    /**
     * Serializes Feedback enum to its JSON representation:
     * - DEFAULT state -> "default" String
     * - RATE state -> "rate" String
     * - IGNORE state -> Boolean false
     * - SUBMITTED state -> "submitted" String
     * - Any other state -> JSON null
     */
    @Override
    public JsonElement serialize(
            final SessionState.Intent.Feedback feedback,
            final Type typeOfSrc,
            final JsonSerializationContext context
    ) {
        // Each listed state has exactly one JSON form that deserialize maps back, so these values
        // round-trip. IGNORE is the only one that is not a string.
        switch (feedback) {
            case DEFAULT:
                return new JsonPrimitive(DEFAULT_TOKEN);
            case RATE:
                return new JsonPrimitive(RATE_TOKEN);
            case IGNORE:
                return new JsonPrimitive(IGNORE_VALUE);
            case SUBMITTED:
                return new JsonPrimitive(SUBMITTED_TOKEN);
            default:
                // Any other state is represented as null in JSON
                return JsonNull.INSTANCE;
        }
    }

    /**
     * Deserializes JSON representation of feedback state back into the enum
     * Handles both String and Boolean input formats
     * Throws JsonParseException if:
     * - The value is neither a String nor a matching Boolean
     * - The String doesn't match any expected feedback state
     */
    @Override
    public SessionState.Intent.Feedback deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {

        // Both boolean and String values are accepted.
        try {
            // Objects, arrays and JSON null throw IllegalStateException here, which is rethrown
            // below as JsonParseException.
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            // Handle the case where the value is a boolean (only `false` is accepted)
            if (primitive.isBoolean() && json.getAsBoolean() == IGNORE_VALUE) {
                // Boolean true is not a feedback state and falls through to the final exception.
                return SessionState.Intent.Feedback.IGNORE;
            } else if (primitive.isString()) { // If the value is a string

                // Tokens must match exactly, including letter case. An unknown string leaves the
                // switch and reaches the final exception.
                switch (json.getAsString()) {
                    case DEFAULT_TOKEN:
                        return SessionState.Intent.Feedback.DEFAULT;
                    case SUBMITTED_TOKEN:
                        return SessionState.Intent.Feedback.SUBMITTED;
                    case RATE_TOKEN:
                        return SessionState.Intent.Feedback.RATE;
                }
            }
        } catch (IllegalStateException exception) {
            // Wrapped so that bad input always surfaces as JsonParseException, the exception type
            // Gson's callers expect.
            throw new JsonParseException(exception);
        }
        // If the value is neither a boolean or a matching string, throw an exception
        throw new JsonParseException("feedback field: expected false boolean or String, found " +
                json.getClass());
    }
}
