package im.crisp.client.internal.support;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Utility class for bundle functions.
 */
public final class BundleUtils {

  /**
   * Return the value associated with a key as a Serializable.
   * <p>
   * Additionally, the type of the value is checked; a value of another type yields null.
   *
   * @param bundle The Bundle object.
   * @param key   The key of the target.
   * @param clazz The type of the serializable to return.
   * @param <T>   The type of Serializable to return.
   * @return The value associated with the key.
   */
  @Nullable
  public static <T extends Serializable> T getSerializable(
    @NonNull final Bundle bundle,
    @Nullable final String key,
    @NonNull final Class<T> clazz
  ) {
    // Before API 33 the typed overloads do not exist. The untyped getter plus Class.cast keeps the
    // same contract: a missing key gives null (casting null succeeds) and a value of another type
    // gives null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        return clazz.cast(bundle.getSerializable(key));
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      // API 33 and later use the typed overload, which does the type check itself.
      return bundle.getSerializable(key, clazz);
    }
  }

  /**
   * Return the value associated with a key as a Parcelable.
   * <p>
   * Additionally, the type of the value is checked; a value of another type yields null.
   *
   * @param bundle The Bundle object.
   * @param key   The key of the target.
   * @param clazz The type of the parcelable to return.
   * @param <T>   The type of Parcelable to return.
   * @return The value associated with the key.
   */
  @Nullable
  public static <T extends Parcelable> T getParcelable(
    @NonNull final Bundle bundle,
    @Nullable final String key,
    @NonNull final Class<T> clazz
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        return clazz.cast(bundle.getParcelable(key));
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      return bundle.getParcelable(key, clazz);
    }
  }

  /**
   * Return the value associated with a key as a list of Parcelable.
   * <p>
   * On lower API levels a ClassCastException while reading the value yields null.
   *
   * @param bundle The Bundle object.
   * @param key   The key of the target.
   * @param clazz The type of the Parcelable to return.
   * @param <T>   The type of Parcelable to return.
   * @return The value associated with the key.
   */
  @Nullable
  public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(
    @NonNull final Bundle bundle,
    @Nullable final String key,
    @NonNull final Class<T> clazz
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        // Before API 33, clazz is not used, so list elements are not checked against it. Only the
        // API 33 branch filters by type.
        return bundle.getParcelableArrayList(key);
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      return bundle.getParcelableArrayList(key, clazz);
    }
  }

  /**
   * Log the bundle content.
   *
   * @param tag    The tag to use to log.
   * @param bundle The bundle.
   */
  public static void logBundle(
    @NonNull final String tag,
    @Nullable final Bundle bundle
  ) {
    // Values are rendered with their string form inside quotes, and each entry ends with a comma.
    // For example, {"a": "1",}. A null or empty bundle logs {}.
    final StringBuilder bundleLog = new StringBuilder("{");
    if (bundle != null) {
      for (final String key : bundle.keySet()) {
        final Object value = bundle.get(key);
        bundleLog
          .append('"')
          .append(key)
          .append("\": ")
          .append('"')
          .append(value != null ? value : "null")
          .append("\",");
      }
    }
    bundleLog.append('}');

    Crisp.log(Logger.Level.DEBUG, "BUNDLE", tag + ": " + bundleLog);
  }
}
