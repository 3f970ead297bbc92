/*
 * An AsyncDrawable that, once its image has loaded, clips drawing to a rounded rectangle and can
 * layer a centred play-button bitmap over the image. The radius, flag and bitmap come from
 * CrispImageSpanFactory. Loading and size resolution stay with the AsyncDrawable base class.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

final class RoundedAsyncDrawable extends AsyncDrawable {
  private final int cornerRadius;
  private final boolean showPlayButton;
  private final BitmapDrawable playButton;

  public RoundedAsyncDrawable(
      @NonNull String destination,
      @NonNull AsyncDrawableLoader loader,
      @NonNull ImageSizeResolver imageSizeResolver,
      @Nullable ImageSize imageSize,
      int cornerRadius,
      @Nullable Boolean showPlayButton,
      @NonNull BitmapDrawable playButton) {
    super(destination, loader, imageSizeResolver, imageSize);

    this.cornerRadius = cornerRadius;
    // A null Boolean from RenderProps counts as false.
    this.showPlayButton = showPlayButton != null && showPlayButton;
    this.playButton = playButton;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    // Nothing is drawn until the loader has delivered a result.
    if (hasResult()) {
      Rect bounds = getBounds();
      Path path = new Path();
      // Width and height serve as right and bottom, which equals the bounds when they start at
      // 0,0, as CrispImageSizeResolver's result does.
      RectF rect = new RectF(bounds.left, bounds.top, bounds.width(), bounds.height());
      path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

      canvas.clipPath(path);
      final Drawable drawable = getResult();
      if (showPlayButton) {
        // CENTER gravity draws the bitmap at its natural size in the middle of the bounds instead
        // of stretching it. This bitmap is the one instance shared by all of the factory's
        // drawables.
        playButton.setGravity(Gravity.CENTER);
        playButton.setBounds(getBounds());
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { drawable, playButton });
        // The LayerDrawable constructor takes over each layer's callback, so the result's callback
        // is reset afterwards to route its invalidations back to this drawable's host.
        drawable.setCallback(getCallback());
        layerDrawable.draw(canvas);
      } else {
        drawable.draw(canvas);
      }
    }
  }
}
