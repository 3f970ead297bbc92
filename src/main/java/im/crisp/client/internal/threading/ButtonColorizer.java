/*
 * Tints a MaterialButton's pressed, focused and hovered states with translucent shades of one
 * color, taken from the ripple list ColorUtils builds.
 */
package im.crisp.client.internal.threading;

import android.content.res.ColorStateList;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

public final class ButtonColorizer {

    public static void applyColor(@NonNull MaterialButton button, @ColorInt int color) {
        @NonNull final ColorStateList colorList = ColorUtils.createRippleColorList(color);
        // Below API 26 the list goes to the background tint; on API 26 and later it drives the
        // ripple color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            button.setBackgroundTintList(colorList);
        } else {
            button.setRippleColor(colorList);
        }
    }
}
