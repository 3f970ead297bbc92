package im.crisp.client.internal.support;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * Utility class for JSON manipulation.
 */
public final class JsonObjectUtils {

  /**
   * Return true if the JsonObject is empty.
   *
   * @param jsonObject The json object.
   * @return true if the object doesn't contain any elements.
   */
  public static boolean isEmpty(@NonNull final JsonObject jsonObject) {
    return jsonObject.size() == 0;
  }

  /**
   * Copy all the data from source to target JsonObject.
   *
   * @param source The source json object to copy.
   * @param target The target of the copy of data.
   */
  public static void putAll(
    @NonNull final JsonObject source,
    @NonNull final JsonObject target
  ) {
    // Keys that already exist in the target are overwritten by the source values.
    for (final Map.Entry<String, JsonElement> sourceEntry : source.entrySet()) {
      target.add(sourceEntry.getKey(), sourceEntry.getValue());
    }
  }

  /**
   * Clear the JsonObject data.
   *
   * @param jsonObject The json object to use.
   */
  public static void clear(@NonNull final JsonObject jsonObject) {
    // The key set is copied first. Removing keys while iterating the live key set would throw
    // ConcurrentModificationException.
    for (String key : Set.copyOf(jsonObject.keySet())) {
      jsonObject.remove(key);
    }
  }
}
