/*
 * Loads a message image with Glide into an image view and shows it, with the placeholder while
 * loading and on failure. load is the entry point: it cancels the target stored in the view's tag,
 * stores the new one there, shows the loading state and starts the request. When the request ends,
 * onResourceReady plays a GIF itself and stops the shimmer. Every other result goes to
 * ShimmerImageTarget, which calls back showPlaceholder and showImage.
 */
package im.crisp.client.internal.ui;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * An image of a message (an animation, a carousel card's picture, a GIF search result): the
 * placeholder while loading (with the shimmer when there is one) and on failure, then the image.
 * A GIF is shown and played: ShimmerImageTarget keeps GIFs out, which suits still images only.
 */
final class MediaImageTarget extends ShimmerImageTarget {

    // Methods

    MediaImageTarget(@NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout shimmerLayout) {
        super(imageView, shimmerLayout);
    }

    /**
     * Loads the URL into the view, cancelling what the view was loading before.
     */
    @NonNull
    static MediaImageTarget load(@NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout shimmerLayout, @NonNull String url) {
        // The tag holds the last target started for this view; clearing it cancels that request,
        // so a recycled view never receives the image of a message it no longer shows.
        final Object previous = imageView.getTag(R.id.crisp_sdk_media_target);
        if (previous instanceof MediaImageTarget) {
            Glide.with(imageView).clear((MediaImageTarget) previous);
        }
        final MediaImageTarget target = new MediaImageTarget(imageView, shimmerLayout);
        imageView.setTag(R.id.crisp_sdk_media_target, target);
        // Shown before the request starts, so the view doesn't keep its previous image while this
        // one loads.
        target.showLoading();
        Glide.with(imageView).load(url).into(target);
        return target;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        final AppCompatImageView imageView = imageViewRef.get();
        // The GIF branch needs the view to still be there; when it isn't, and for every other
        // drawable, the parent handles the result.
        if (resource instanceof GifDrawable && imageView != null) {
            showImage(imageView, resource);
            stopShimmer();
        } else {
            super.onResourceReady(resource, transition);
        }
    }

    @Override
    protected void showPlaceholder(@NonNull AppCompatImageView imageView) {
        imageView.setImageResource(R.drawable.crisp_sdk_media_placeholder);
    }

    @Override
    protected void showImage(@NonNull AppCompatImageView imageView, @NonNull Drawable image) {
        imageView.setImageDrawable(image);
        // Starting the Animatable is what plays a GIF; a still drawable is only set.
        if (image instanceof Animatable) {
            ((Animatable) image).start();
        }
    }
}
