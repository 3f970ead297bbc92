/*
 * Recolors the text cursor and the selection handles of text fields. On Android 10 (Q) and newer
 * it uses the public TextInputLayout and TextView APIs. On older versions it writes through
 * reflection into TextView's private fields and its internal Editor object. Any failure in the
 * reflection paths is caught, so a field that is missing or named differently leaves the default
 * visuals rather than crashing: the cursor path logs the error, while the handle path ignores it.
 */
package im.crisp.client.internal.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.threading.ColorUtils;

import java.lang.reflect.Field;

public final class TextColorTinter {

    @SuppressLint("DiscouragedPrivateApi")
    public static void setInputCursorColor(@NonNull TextInputLayout textInputLayout, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The color is wrapped in a single-color state list, so the cursor looks the same in
            // every state.
            textInputLayout.setCursorColor(ColorUtils.createSolidColorList(color));
        } else {
            try {
                // Get @DrawableRes field for the cursor drawable.
                Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableResField.setAccessible(true);
                // Set the SDK's cursor drawable.
                cursorDrawableResField.set(textInputLayout.getEditText(), R.drawable.crisp_sdk_textview_cursor);
            } catch (Throwable e) {
                // Throwable is caught so that reflection errors and a null edit text are only
                // logged.
                Crisp.logError("Crisp", e);
            }
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    public static void setTextSelectHandleColor(@NonNull TextView textView, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each handle drawable is checked for null before tinting, because a TextView may have
            // no handle drawable set.
            Drawable mTextSelectHandle = textView.getTextSelectHandle();
            if (mTextSelectHandle != null)
                mTextSelectHandle.setTint(color);
            Drawable mTextSelectHandleLeft = textView.getTextSelectHandleLeft();
            if (mTextSelectHandleLeft != null)
                mTextSelectHandleLeft.setTint(color);
            Drawable mTextSelectHandleRight = textView.getTextSelectHandleRight();
            if (mTextSelectHandleRight != null)
                mTextSelectHandleRight.setTint(color);
        } else {
            try {
                Context context = textView.getContext();

                // Get nested class Editor instance of TextView (private).
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                // The Editor can be null for a TextView that is not editable. editor.getClass()
                // then throws, and the swallowed exception leaves all handles unchanged.
                Object editor = editorField.get(textView);
                Class<?> editorClass = editor.getClass();
                // Read TextView's @DrawableRes for the left handle, tint it
                // and set it on the Editor.
                Field mSelectHandleLeftResField = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
                mSelectHandleLeftResField.setAccessible(true);
                int mSelectHandleLeftRes = mSelectHandleLeftResField.getInt(textView);
                // getDrawable can return null for an unusable resource id. setTint then throws,
                // and the handles that follow (right, then center) are not updated, while earlier
                // ones keep their tint.
                Drawable mSelectHandleLeftDrawable = AppCompatResources.getDrawable(context, mSelectHandleLeftRes);
                mSelectHandleLeftDrawable.setTint(color);
                Field mSelectHandleLeftField = editorClass.getDeclaredField("mSelectHandleLeft");
                mSelectHandleLeftField.setAccessible(true);
                mSelectHandleLeftField.set(editor, mSelectHandleLeftDrawable);

                // Read TextView's @DrawableRes for the right handle, tint it
                // and set it on the Editor.
                Field mSelectHandleRightResField = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
                mSelectHandleRightResField.setAccessible(true);
                int mSelectHandleRightRes = mSelectHandleRightResField.getInt(textView);
                Drawable mSelectHandleRightDrawable = AppCompatResources.getDrawable(context, mSelectHandleRightRes);
                mSelectHandleRightDrawable.setTint(color);
                Field mSelectHandleRightField = editorClass.getDeclaredField("mSelectHandleRight");
                mSelectHandleRightField.setAccessible(true);
                mSelectHandleRightField.set(editor, mSelectHandleRightDrawable);

                // Read TextView's @DrawableRes for the center handle, tint it
                // and set it on the Editor.
                Field mSelectHandleCenterResField = TextView.class.getDeclaredField("mTextSelectHandleRes");
                mSelectHandleCenterResField.setAccessible(true);
                int mSelectHandleCenterRes = mSelectHandleCenterResField.getInt(textView);
                Drawable mSelectHandleCenterDrawable = AppCompatResources.getDrawable(context, mSelectHandleCenterRes);
                mSelectHandleCenterDrawable.setTint(color);
                Field mSelectHandleCenterField = editorClass.getDeclaredField("mSelectHandleCenter");
                mSelectHandleCenterField.setAccessible(true);
                mSelectHandleCenterField.set(editor, mSelectHandleCenterDrawable);
            } catch (Throwable ignored) {}
        }
    }
}
