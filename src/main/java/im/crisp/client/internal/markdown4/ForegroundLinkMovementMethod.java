package im.crisp.client.internal.markdown4;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

// Indicates touch interactions with text views, such as link clicks, by showing a pressed state on the view's foreground.
// This class extends `LinkMovementMethod` and adjusts the foreground state of a target `View` during touch events.
// The target view is configured to be clickable and focusable, and on API 23+ gets the theme's selectable item background as foreground.
// The foreground state is saved on press and restored on release or cancel.
public final class ForegroundLinkMovementMethod extends LinkMovementMethod {

    private final View view;
    private int[] savedStates;

    /**
     * The view is made clickable and focusable so its foreground drawable can show pressed state.
     * Foreground setup runs only on API 23+, where View.setForeground exists.
     */
    public ForegroundLinkMovementMethod(@NonNull final View view) {
        this.view = view;
        this.view.setClickable(true);
        this.view.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = view.getContext();
            final Resources.Theme theme = context.getTheme();
            final TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            final int backgroundRes = typedValue.resourceId;
            // resourceId is 0 when the attribute does not resolve to a resource; the foreground is
            // then left as it was.
            if (0 != backgroundRes) {
                view.setForeground(ResourcesCompat.getDrawable(context.getResources(), backgroundRes, theme));
            }
        }
    }

    /**
     * Saves the current state so release can put it back. On API 23+ the view must have a
     * foreground, or getForeground returns null here.
     */
    private void applyPressedState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Drawable foreground = view.getForeground();
            savedStates = foreground.getState();
            final int[] states = { android.R.attr.state_enabled, android.R.attr.state_pressed };
            foreground.setState(states);
        }
    }

    /**
     * Restores only after a matching press; clearing savedStates makes a repeated UP or CANCEL do
     * nothing.
     */
    private void restoreForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != savedStates) {
            view.getForeground().setState(savedStates);
            savedStates = null;
        }
    }

    /**
     * Only DOWN, UP and CANCEL touch the foreground; other actions pass straight through. The
     * result always comes from LinkMovementMethod, so link clicks behave as usual.
     */
    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                restoreForeground();
                break;
            case MotionEvent.ACTION_DOWN:
                applyPressedState();
                break;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
