package im.crisp.client.internal.threading;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A utility class for keyboard operations.
 * <p>
 * This class provides methods to show and hide the keyboard.
 */
public final class KeyboardUtils {

    /**
     * Shows the soft input for the provided {@link View}, unless a hardware keyboard is available.
     *
     * @param view the view that should show the keyboard.
     */
    public static void showKeyboard(@NonNull final View view) {
        final Context context = view.getContext();
        // Does nothing if the view has no context.
        if (context == null) return;

        // With a usable hardware keyboard attached, no soft keyboard is requested.
        if (!hasHardwareKeyboard(context)) {
            final InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT requests the keyboard only as an implicit show, not a forced one.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the soft input for the provided {@link View}, if present.
     *
     * @param view the view that should hide the keyboard.
     */
    public static void hideKeyboard(@Nullable final View view) {
        final Context context = view != null ? view.getContext() : null;
        // A null view or one without a context returns here, so the view is known to be non-null
        // below.
        if (context == null) return;

        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides using the view's window token. A view that is not attached supplies no token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Whether the user is using a hardware keyboard.
     *
     * @param view the view that should check if a hardware keyboard is used.
     * @return {@code true} if a hardware keyboard is available and not hidden, {@code false} otherwise.
     */
    public static boolean isHardwareKeyboardUsed(@NonNull final View view) {
        final Context context = view.getContext();
        if (context == null) return false;
        return hasHardwareKeyboard(context);
    }

    private static boolean hasHardwareKeyboard(@NonNull final Context context) {
        @NonNull final Configuration configuration = context.getResources().getConfiguration();
        // A keyboard must exist and must not be hidden. A hardware keyboard that is present but
        // hidden counts as absent.
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS &&
                configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }
}
