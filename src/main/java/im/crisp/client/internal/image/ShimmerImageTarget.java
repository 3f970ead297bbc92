package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.threading.ImageUrlUtils;

import java.lang.ref.WeakReference;

/**
 * A custom Glide Target that handles both loading placeholders and image display with optional shimmer effects.
 * This class wraps an AppCompatImageView and manages its state during loading, including shimmer animations.
 */
public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

    /**
     * Weak reference to the target ImageView to prevent memory leaks
     */
    protected final WeakReference<AppCompatImageView> imageViewRef;

    /**
     * Weak reference to the optional shimmer container to prevent memory leaks
     */
    protected final WeakReference<ShimmerFrameLayout> shimmerLayoutRef;

    /**
     * Creates a ShimmerImageTarget with no shimmer effect container.
     *
     * @param imageView The ImageView that will display the final image
     */
    public ShimmerImageTarget(@NonNull AppCompatImageView imageView) {
        // A null shimmer container behaves like a collected one: starting and stopping the shimmer
        // do nothing.
        this(imageView, null);
    }

    /**
     * Creates a ShimmerImageTarget with an optional shimmer effect container.
     *
     * @param imageView       The ImageView that will display the final image
     * @param shimmerLayout   Optional container for shimmer animation effect
     */
    public ShimmerImageTarget(
            @NonNull AppCompatImageView imageView,
            @Nullable ShimmerFrameLayout shimmerLayout
    ) {
        // Only weak references are held, so a pending load never keeps a detached view alive.
        // Every use re-checks for null.
        imageViewRef = new WeakReference<>(imageView);
        shimmerLayoutRef = new WeakReference<>(shimmerLayout);
    }

    /**
     * Shows the placeholder and, when loading, starts the shimmer
     *
     * @param isLoading whether to show loading state
     */
    private void updateView(boolean isLoading) {
        final AppCompatImageView imageView = imageViewRef.get();
        // Once the view is collected, both the placeholder and the shimmer start are skipped.
        if (imageView == null) return;

        showPlaceholder(imageView);
        if (isLoading) {
            startShimmer();
        }
    }

    /**
     * Called when the image has been successfully loaded and is ready to be displayed.
     *
     * @param resource   The loaded drawable resource
     * @param transition Optional transition animation
     */
    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        final AppCompatImageView imageView = imageViewRef.get();
        // The image is shown only while the view is alive and the drawable passes isValidDrawable;
        // otherwise the current content stays. The shimmer is stopped in every case.
        if (imageView != null && ImageUrlUtils.isValidDrawable(resource)) {
            showImage(imageView, resource);
        }
        stopShimmer();
    }

    /**
     * Called when the load has been cancelled.
     * Shows the placeholder and stops any ongoing shimmer effect.
     *
     * @param placeholder The optional placeholder drawable
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Cancellation and failure share one path: the placeholder without shimmer, then the
        // shimmer stopped.
        onLoadDone();
    }

    /**
     * Called when the load has failed.
     * Shows the placeholder and stops any ongoing shimmer effect.
     *
     * @param errorDrawable The optional error placeholder drawable
     */
    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        onLoadDone();
    }

    /**
     * Shows the placeholder state of the image view.
     * This is called when loading begins and when loading fails or is cleared.
     *
     * @param imageView The target ImageView
     */
    protected abstract void showPlaceholder(@NonNull AppCompatImageView imageView);

    /**
     * Shows the actual loaded image in the image view.
     * This is called when the image is successfully loaded.
     *
     * @param imageView The image view
     * @param image     The loaded image
     */
    protected abstract void showImage(
        @NonNull AppCompatImageView imageView,
        @NonNull Drawable image
    );

    /**
     * Indicates loading has started.
     * Shows the placeholder and starts shimmer if available.
     */
    public final void showLoading() {
        // Glide's onLoadStarted is not overridden, so this is the only way into the loading state.
        // Callers invoke it themselves before starting the load.
        updateView(true);
    }

    /**
     * Indicates loading has ended.
     * Shows the placeholder and stops shimmer.
     */
    public final void onLoadDone() {
        // updateView(false) never starts the shimmer. stopShimmer runs even if the view is already
        // collected, so a shimmer started earlier is hidden whenever its container still exists.
        updateView(false);
        stopShimmer();
    }

    /**
     * Starts the shimmer loading effect if a shimmer container is available.
     */
    protected void startShimmer() {
        final ShimmerFrameLayout shimmerLayout = shimmerLayoutRef.get();
        if (shimmerLayout == null) return;

        shimmerLayout.showShimmer(true);
    }

    /**
     * Hides the shimmer effect if a shimmer container is available.
     */
    protected void stopShimmer() {
        final ShimmerFrameLayout shimmerLayout = shimmerLayoutRef.get();
        if (shimmerLayout == null) return;

        shimmerLayout.hideShimmer();
    }
}
