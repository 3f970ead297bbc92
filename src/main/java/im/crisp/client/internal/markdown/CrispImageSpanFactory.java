/*
 * Builds the span for each Markdown image: an AsyncDrawableSpan wrapping a RoundedAsyncDrawable
 * that clips to rounded corners and may overlay a play button. The corner radius and play-button
 * bitmap are resolved once per factory from the Context and shared by every span it makes.
 * Per-image destination, size and play-button flag come from the RenderProps that ImageVisitor
 * fills before calling getSpans.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.threading.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

public final class CrispImageSpanFactory extends ImageSpanFactory {
  private final int cornerRadius;
  private final BitmapDrawable playButton;

  public CrispImageSpanFactory(@NonNull Context context) {
    super();

    this.cornerRadius = ResourceUtils.dpToPx(context, 4);
    // An id of 0 leaves playButton null. Otherwise the resource must be a BitmapDrawable for the
    // cast to succeed.
    int resId = ResourceUtils.getDrawableIdByName(context, "crisp_play_button");
    this.playButton =
      resId != 0 ? (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), resId, null) : null;
  }

  @Override
  @NonNull
  public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps renderProps) {
    // DESTINATION.require throws if no destination was set in the props. The link flag defaults to
    // false when absent.
    return new AsyncDrawableSpan(
      configuration.theme(),
      new RoundedAsyncDrawable(
        ImageProps.DESTINATION.require(renderProps),
        configuration.asyncDrawableLoader(),
        configuration.imageSizeResolver(),
        ImageProps.IMAGE_SIZE.get(renderProps),
        cornerRadius,
        CrispImageProps.SHOW_PLAY_BUTTON.get(renderProps),
        playButton
      ),
      AsyncDrawableSpan.ALIGN_BOTTOM,
      ImageProps.REPLACEMENT_TEXT_IS_LINK.get(renderProps, false)
    );
  }
}
