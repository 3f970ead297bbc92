/*
 * Runs once on the parsed document. The visitor walks every node and turns raw HTML nodes into
 * plain Text, so markup shows as it was written.
 */
package im.crisp.client.internal.processor;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.Text;
import org.commonmark.parser.PostProcessor;

/**
 * The XML post processing: markup in a message (inline tags and blocks) is kept as the text it was
 * written as, where the renderer would otherwise drop it.
 */
public final class CustomPostProcessor extends AbstractVisitor implements PostProcessor {

    // Methods

    @Override
    public Node process(Node node) {
        // The tree is changed in place, and the same root is returned.
        node.accept(this);
        return node;
    }

    @Override
    public void visit(HtmlInline htmlInline) {
        // The text is inserted before the inline is unlinked, so it takes the inline's exact place
        // among its siblings. commonmark's visitor reads the next sibling before visiting, so the
        // walk goes on.
        htmlInline.insertBefore(new Text(htmlInline.getLiteral()));
        htmlInline.unlink();
    }

    @Override
    public void visit(HtmlBlock htmlBlock) {
        // Wrapped in a Paragraph because a Text cannot stand directly among blocks.
        Paragraph paragraph = new Paragraph();
        paragraph.appendChild(new Text(htmlBlock.getLiteral()));
        htmlBlock.insertBefore(paragraph);
        htmlBlock.unlink();
    }
}
