/*
 * Walks a parsed CommonMark tree and wraps each Image not already inside a Link in a new Link
 * carrying the image's destination and title. process recurses into the first child, then handles
 * the node itself, then recurses into the next sibling, returning the node that now stands in that
 * position.
 */
package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

public final class ImageLinkPostProcessor implements PostProcessor {
  private Node wrapImage(Node node) {
    Node originalParent = node.getParent();
    Node originalNext = node.getNext();
    Node originalPrev = node.getPrevious();

    // If node is already wrapped as a link - skip wrapping
    if (originalParent instanceof Link) {
      return node;
    }

    Image image = (Image) node;
    String destination = image.getDestination();
    String title = image.getTitle();
    Link link = new Link(destination, title);

    // Inserting the link beside a neighbour puts it in the image's old position. appendChild then
    // unlinks the image from there and moves it under the link.
    if (originalPrev != null) {
      originalPrev.insertAfter(link);
    }

    if (originalNext != null) {
      originalNext.insertBefore(link);
    }

    link.appendChild(node);

    // A lone image has no neighbour to anchor on, so the link is appended to the old parent after
    // the image has already been moved out.
    if (originalPrev == null && originalNext == null) {
      if (originalParent != null) {
        originalParent.appendChild(link);
      }
    }

    return link;
  }

  /**
   * Children are handled before the node itself. The next sibling is read from the returned node,
   * so after wrapping, recursion continues from the link's sibling rather than re-entering the
   * link.
   */
  public Node process(Node node) {
    Node child = node.getFirstChild();
    if (child != null) {
      process(child);
    }

    if (node instanceof Image) {
      node = wrapImage(node);
    }

    Node next = node.getNext();
    if (next != null) {
      process(next);
    }

    return node;
  }
}
