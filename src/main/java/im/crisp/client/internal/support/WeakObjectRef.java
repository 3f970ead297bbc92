package im.crisp.client.internal.support;

import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Represent an object that avoids strong references and gives the possibility of clearing the object.
 *
 * @param <T> The class of object.
 */
public final class WeakObjectRef<T> extends WeakReference<T> {

  /**
   * Create a weak reference to an object.
   *
   * @param referent The object to use.
   */
  public WeakObjectRef(T referent) {
    super(referent);
  }

  /**
   * Create a weak reference to an object.
   *
   * @param referent The object to use.
   * @param q        The referenceQueue to use.
   */
  public WeakObjectRef(T referent, ReferenceQueue<? super T> q) {
    super(referent, q);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Equality compares referents, not reference identity. This ref equals another Reference to an
    // equal object, or the equal object itself. Once cleared, it equals null and any other cleared
    // reference.
    if (obj instanceof Reference) {
      Object referent = ((Reference<?>) obj).get();
      return java.util.Objects.equals(this.get(), referent);
    }

    return java.util.Objects.equals(this.get(), obj);
  }

  @Override
  public int hashCode() {
    // The hash follows the referent and becomes 0 once the referent is collected.
    return Objects.hashCode(this.get());
  }
}
