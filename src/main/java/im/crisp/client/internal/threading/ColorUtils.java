package im.crisp.client.internal.threading;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public final class ColorUtils {

    /**
     * Keeps the red, green and blue channels and replaces only the alpha channel.
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alphaFraction) {
        return Color.argb(
                floatToAlpha(alphaFraction),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Rounds to the nearest step, so 0.12 gives 31 (30.6) and 0.08 gives 20 (20.4).
     */
    public static int floatToAlpha(float alphaFraction) {
        return Math.round(255f * alphaFraction);
    }

    /**
     * The inverse of floatToAlpha, so 255 gives 1.0.
     */
    public static float alphaToFloat(int alpha) {
        return alpha / 255f;
    }

    /**
     * Creates an {@link ColorStateList} based on the input color to be used as solid color.
     *
     * @param color the input color.
     * @return the generated color state list.
     */
    @NonNull
    public static ColorStateList createSolidColorList(@ColorInt int color) {
        // An empty state set matches every state, so the list always resolves to the given color.
        @NonNull final int[][] states = new int[][]{
                new int[0],
        };

        @NonNull final int[] colors = new int[]{
                color,
        };
        return new ColorStateList(states, colors);
    }


    /**
     * Creates an {@link ColorStateList} based on the input color to be used as ripple effects.
     *
     * @param color the input color.
     * @return the generated color state list.
     */
    @NonNull
    public static ColorStateList createRippleColorList(@ColorInt int color) {
        @ColorInt final int pressedColor = withAlpha(color, 0.12f);
        @ColorInt final int focusedColor = withAlpha(color, 0.08f);
        // The first matching entry wins, so pressed must come before focused. The empty set must
        // stay last as the transparent default.
        @NonNull final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_hovered},
                new int[0],
        };
        @NonNull final int[] colors = new int[]{
                pressedColor,
                pressedColor,
                focusedColor,
                Color.TRANSPARENT
        };
        return new ColorStateList(states, colors);
    }
}
