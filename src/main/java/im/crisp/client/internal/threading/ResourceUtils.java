/*
 * Wraps Android resource lookups for the SDK: it converts between dp and pixels using the display
 * density, and resolves drawable, string, raw and boolean resources by name in the app's own
 * package. Each name lookup goes through Resources.getIdentifier, which returns 0 when nothing
 * matches.
 */
package im.crisp.client.internal.threading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public final class ResourceUtils {

    public static float getDensity(@NonNull final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels.
     *
     * @param context the context to get the density from.
     * @param dp      the dp value.
     * @return the px value.
     */
    public static int dpToPx(@NonNull final Context context, int dp) {
        // Rounds down. For example, 10 dp at density 2.625 gives 26.25, which becomes 26 px.
        return (int) Math.floor(dp * getDensity(context));
    }

    /**
     * Converts pixels to dp.
     *
     * @param context the context to get the density from.
     * @param px      the px value.
     * @return the dp value.
     */
    public static int pxToDp(@NonNull final Context context, int px) {
        // Also rounds down. For example, 100 px at density 2.625 gives about 38.1, which becomes
        // 38 dp.
        return (int) Math.floor(px / getDensity(context));
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getDrawableIdByName(@NonNull final Context context, @NonNull final String name) {
        // Returns 0 when no drawable with this name exists in the app package, so callers must
        // check the result before using it.
        return context.getResources().getIdentifier(
                name,
                "drawable",
                context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getDrawableId(@NonNull final Context context, @NonNull final String name) {
        return context.getResources().getIdentifier(
                name,
                "drawable",
                context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @StringRes
    public static int getStringId(@NonNull final Context context, @NonNull final String name) {
        // A return of 0 means the string is missing; passing 0 to getString or Toast then fails
        // with a resource-not-found error.
        return context.getResources().getIdentifier(
                name,
                "string",
                context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getRawId(@NonNull final Context context, @NonNull final String name) {
        // Looks in the raw resource type, so the name must match a file under res/raw without its
        // extension.
        return context.getResources().getIdentifier(
                name,
                "raw",
                context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static boolean isRtl(@NonNull final Context context) {
        final Resources res = context.getResources();
        // The value is read from a bool resource named crisp_is_rtl, which can differ per resource
        // qualifier.
        int isRtlId = res.getIdentifier(
                "crisp_is_rtl",
                "bool",
                context.getPackageName());
        // If the bool resource is absent, its id is 0, and getBoolean throws
        // Resources.NotFoundException.
        return res.getBoolean(isRtlId);
    }
}
