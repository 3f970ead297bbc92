/*
 * Adds underline support to a Markwon renderer in three steps that must all be in place: the
 * parser gets the underline extension, the spans factory maps UnderlineNode to an underline span,
 * and the visitor renders each UnderlineNode's children and then covers them with that span.
 */
package im.crisp.client.internal.markdown2;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;

import java.util.Collections;

import org.commonmark.parser.Parser;

public final class MarkwonUnderlinePlugin extends AbstractMarkwonPlugin {

    @NonNull
    public static MarkwonUnderlinePlugin create() {
        return new MarkwonUnderlinePlugin();
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        // Registers UnderlineExtension, which adds the "__" delimiter processor that creates
        // UnderlineNode.
        builder.extensions(Collections.singleton(UnderlineExtension.create()));
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        builder.setFactory(UnderlineNode.class, new UnderlineSpanFactory());
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(
            UnderlineNode.class,
            (visitor, node) -> {
                // Saves the output length before the children are rendered, so the span starts
                // where the underlined text begins.
                final int length = visitor.length();
                visitor.visitChildren(node);
                // Applies spans from length to the current end only if a factory is registered for
                // this node type.
                visitor.setSpansForNodeOptional(node, length);
            }
        );
    }

}
