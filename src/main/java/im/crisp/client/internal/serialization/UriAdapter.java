/*
 * Gson adapter that writes a Uri as its toString text and reads it back with Uri.parse, so a Uri
 * round-trips as a plain string.
 */
package im.crisp.client.internal.serialization;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A Uri travels as its string form.
 */
public final class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public JsonElement serialize(Uri uri, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(uri.toString());
    }

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString fails on objects and arrays; Uri.parse accepts any string without checking
        // it.
        return Uri.parse(json.getAsString());
    }
}
