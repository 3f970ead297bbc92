/*
 * Renders CommonMark Image nodes in Markwon. It emits the image's alt text, or an
 * object-replacement character when there is none, then attaches the span from the factory
 * registered for ImageNode. Before building the span it fills RenderProps with the processed
 * destination, whether the image sits inside a Link, no explicit size, and the play-button flag
 * that only ImageNode instances can set.
 */
package im.crisp.client.internal.markdown;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;

public class ImageVisitor implements MarkwonVisitor.NodeVisitor<Image> {
  public void visitImage(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
    // The factory is looked up under ImageNode.class rather than Image.class. Without one, the
    // image degrades to its plain child text.
    SpanFactory imageFactory = visitor.configuration().spansFactory().get(ImageNode.class);
    if (imageFactory == null) {
      visitor.visitChildren(image);
    } else {
      int start = visitor.length();
      visitor.visitChildren(image);
      // A span needs at least one character to cover, so an image with no alt text gets U+FFFC as
      // its placeholder.
      if (start == visitor.length()) {
        visitor.builder().append('\uFFFC');
      }

      MarkwonConfiguration configuration = visitor.configuration();
      boolean replacementTextIsLink = image.getParent() instanceof Link;
      String destination = configuration.imageDestinationProcessor().process(image.getDestination());
      RenderProps renderProps = visitor.renderProps();
      ImageProps.DESTINATION.set(renderProps, destination);
      ImageProps.REPLACEMENT_TEXT_IS_LINK.set(renderProps, replacementTextIsLink);
      // A null size makes CrispImageSizeResolver treat the image as unsized and stretch it when it
      // is narrower than the canvas.
      ImageProps.IMAGE_SIZE.set(renderProps, null);
      CrispImageProps.SHOW_PLAY_BUTTON.set(
        renderProps,
        image instanceof ImageNode && ((ImageNode) image).hasPlayButton()
      );

      visitor.setSpans(start, imageFactory.getSpans(configuration, renderProps));
    }
  }

  @Override
  public void visit(@NonNull MarkwonVisitor visitor, @NonNull Image node) {
    visitImage(visitor, node);
  }
}
