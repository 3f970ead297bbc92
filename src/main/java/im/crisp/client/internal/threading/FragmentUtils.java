/*
 * Reports whether a fragment is both added to its host and still has a context.
 */
package im.crisp.client.internal.threading;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    public static boolean isFragmentAttached(@NonNull final Fragment fragment){
        return fragment.isAdded() && fragment.getContext() != null;
    }
}
