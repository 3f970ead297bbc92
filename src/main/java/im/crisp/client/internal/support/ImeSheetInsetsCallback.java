/*
 * Lays out a bottom sheet around the system bars and the on-screen keyboard, and slides it while
 * the keyboard animates. The same instance is meant to serve both as insets listener and as insets
 * animation callback on one root view. onApplyWindowInsets remembers that view and the latest
 * insets and sets the root's margins and the sheet's bottom padding. onPrepare flags whether an
 * IME animation is starting, onProgress translates the root by translationOffset scaled by the
 * animation fraction, and onEnd clears the flag, re-applies the last insets in their resting
 * layout and resets the translation.
 */
package im.crisp.client.internal.support;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.threading.ResourceUtils;

import java.util.List;

/**
 * Adjusts the sheet layout and moves it in sync with the IME animation.
 */
public final class ImeSheetInsetsCallback extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    private static final int imeTypeMask = WindowInsetsCompat.Type.ime();
    private static final int systemBarsTypeMask =
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    /**
     * Static, so the 10dp value is converted once with the first window's display density and
     * reused by every later instance.
     */
    private static int offsetPx;

    private View rootView;

    /**
     * The latest insets received when
     * {@link ImeSheetInsetsCallback#onApplyWindowInsets(View, WindowInsetsCompat)}
     * was called.
     */
    private WindowInsetsCompat lastInsets;

    private boolean imeAnimating;
    private int translationOffset;

    public ImeSheetInsetsCallback(@NonNull Window window) {
        // DISPATCH_MODE_STOP keeps the animation callbacks from being dispatched further down to
        // child views.
        super(DISPATCH_MODE_STOP);
        // With decor fitting off, the content draws behind the bars and the insets reach this
        // listener, which handles them itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (ImeSheetInsetsCallback.offsetPx == 0) {
            ImeSheetInsetsCallback.offsetPx = ResourceUtils.dpToPx(window.getContext(), 10);
        }
    }

    @Nullable
    private static WindowInsetsAnimationCompat findImeAnimation(
            @NonNull List<WindowInsetsAnimationCompat> animations) {
        for (WindowInsetsAnimationCompat animation : animations) {
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0)
                return animation;
        }
        return null;
    }

    /**
     * Called to apply insets to the sheet.
     *
     * @param v the view to which insets are applied; if its layout params or the sheet views are missing, does nothing
     * @param windowInsets the current window insets received by the window
     * @return the {@link WindowInsetsCompat} instance supplied
     */
    @Override
    public @NonNull WindowInsetsCompat onApplyWindowInsets(
            final @NonNull View v,
            final @NonNull WindowInsetsCompat windowInsets) {
        this.rootView = v;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.rootView.getLayoutParams();
        View sheetView = rootView.findViewById(R.id.crisp_sdk_bottomsheet);
        View headerPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_header_placeholder);

        // Insets are returned without storing lastInsets, so a later onEnd re-applies whatever
        // insets were stored before.
        if (layoutParams == null || sheetView == null || headerPlaceholder == null)
            return windowInsets;

        // The header placeholder's measured height is 0 until it has been measured, which makes
        // the offsets below depend only on offsetPx and the system bars.
        int sheetParentNegativeOffset = headerPlaceholder.getMeasuredHeight();

        this.lastInsets = windowInsets;
        Insets systemBars = lastInsets.getInsets(systemBarsTypeMask);
        Insets ime = lastInsets.getInsets(imeTypeMask);
        boolean isImeVisible = lastInsets.isVisible(imeTypeMask);

        // Example: header height 100, status bar 50 and offsetPx 30 give a top margin of -50, a
        // desired top margin of 80 and a bottom margin amount of 130.
        int sheetParentTopMargin = -sheetParentNegativeOffset + systemBars.top;
        int desiredTopMargin = systemBars.top + offsetPx;
        int bottomInset = Math.max(ime.bottom, systemBars.bottom);
        int sheetParentBottomMargin = offsetPx + sheetParentNegativeOffset;
        // Continuing the example, a 40px navigation bar makes this true (130 > 40), while an 800px
        // keyboard makes it false.
        boolean shouldMoveSheetUp = sheetParentBottomMargin > bottomInset;

        if (isImeVisible) {
            // Resting layout with the keyboard open. The animating branches below only run between
            // onPrepare and onEnd of an IME animation.
            if (!this.imeAnimating) {
                layoutParams.topMargin = sheetParentTopMargin;
                layoutParams.bottomMargin = 0;
                sheetView.setPadding(0, 0, 0, bottomInset);
            } else {
                // With the example numbers this is -130, so onProgress moves the root up by up to
                // 130px as the animation advances.
                this.translationOffset = -sheetParentBottomMargin;
                layoutParams.topMargin = desiredTopMargin;
                // When the sheet is moved up, the negative bottom margin does the shift. Otherwise
                // the shift is taken out of the sheet's bottom padding below.
                layoutParams.bottomMargin = shouldMoveSheetUp ? (-sheetParentBottomMargin) : 0;
                sheetView.setPadding(
                        0,
                        0,
                        0,
                        bottomInset + (shouldMoveSheetUp ? 0 : (-sheetParentBottomMargin))
                );
            }
        } else {
            // With the keyboard hidden, the root never keeps a bottom margin.
            layoutParams.bottomMargin = 0;
            if (!this.imeAnimating) {
                layoutParams.topMargin = desiredTopMargin;
                sheetView.setPadding(0, 0, 0, bottomInset);
            } else {
                // Positive offset: while the keyboard closes, the root slides down by this amount.
                this.translationOffset = sheetParentBottomMargin;
                layoutParams.topMargin = sheetParentTopMargin;
                sheetView.setPadding(0, 0, 0, bottomInset + sheetParentBottomMargin);
            }
        }

        // Only left and right insets go to padding. Top and bottom are handled through the margins
        // and the sheet padding above.
        rootView.setPadding(systemBars.left, 0, systemBars.right, 0);
        // Setting the params again makes the root lay out with the mutated margins.
        rootView.setLayoutParams(layoutParams);

        return windowInsets;
    }

    @Override
    public void onPrepare(@Nullable WindowInsetsAnimationCompat animation) {
        if (animation == null)
            return;

        // The flag is true only when the prepared animation carries the IME type, so system-bar
        // animations leave the sheet alone.
        this.imeAnimating = findImeAnimation(List.of(animation)) != null;
    }

    @Override
    public @NonNull WindowInsetsCompat onProgress(
            @NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        if (!this.imeAnimating)
            return insets;

        WindowInsetsAnimationCompat imeAnimation = findImeAnimation(runningAnimations);

        if (imeAnimation == null)
            return insets;

        if (this.rootView == null) {
            return insets;
        }

        // Example: an offset of -130 at an interpolated fraction of 0.5 sets a translation of -65.
        this.rootView.setTranslationY(this.translationOffset * imeAnimation.getInterpolatedFraction());

        return insets;
    }

    @Override
    public void onEnd(@Nullable WindowInsetsAnimationCompat animation) {
        if (animation == null)
            return;

        if (this.imeAnimating) {
            this.imeAnimating = false;
            // The flag and offset are reset before re-dispatching, so the re-applied insets take
            // the resting branches and the translation set below is 0.
            this.translationOffset = 0;
            if (this.rootView == null || this.lastInsets == null)
                return;
            // Apply the latest known insets now when the animation has finished running.
            ViewCompat.dispatchApplyWindowInsets(this.rootView, this.lastInsets);
            this.rootView.setTranslationY(this.translationOffset);
        }
    }
}
