/*
 * Stretches an image narrower than the canvas to the full canvas width, keeping its aspect ratio,
 * when no explicit size was given. Every other case defers to Markwon's default resolver.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolverDef;

public final class CrispImageSizeResolver extends ImageSizeResolverDef {
  @Override
  @NonNull
  protected Rect resolveImageSize(@Nullable ImageSize imageSize, @NonNull Rect imageBounds, int canvasWidth, float textSize) {
    int imageWidth = imageBounds.width();
    if (imageWidth < canvasWidth && imageSize == null) {
      int imageHeight = imageBounds.height();
      // Example: a 200x100 image on a 600px canvas gives a ratio of 3.0 and a 600x300 rect. The
      // height is floored.
      float ratio = (float) canvasWidth / imageWidth;
      int height = (int) Math.floor(imageHeight * ratio);

      return new Rect(0, 0, canvasWidth, height);
    }

    return super.resolveImageSize(imageSize, imageBounds, canvasWidth, textSize);
  }
}
