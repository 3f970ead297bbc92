package im.crisp.client.internal.markdown5;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.commonmark.parser.Parser;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ColorProps;
import im.crisp.client.internal.color.ColorSpanFactory;
import im.crisp.client.internal.link.CustomLinkResolver;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley.SmileySpan;

/**
 * SmileyPlugin extending markwon AbstractMarkwonPlugin, adding smiley spans and color nodes
 */
public final class SmileyPlugin extends AbstractMarkwonPlugin {

    /**
     * Provides smileys support for TextView
     */
    private static final class SmileyTextListener implements CorePlugin.OnTextAddedListener {

        /**
         * Context instance to retrieve resource drawable
         */
        private final WeakReference<Context> contextRef;
        /**
         * Trimmed length of the whole markdown, set in processMarkdown. It is compared with each
         * emoticon match to decide when a message is a lone smiley that gets the large size.
         */
        private int textLength;

        /**
         * Constructor
         *
         * @param context Current context
         */
        private SmileyTextListener(@NonNull Context context) {
            // Held weakly so the plugin does not keep the context alive. Once the context is gone,
            // no smiley spans are added.
            contextRef = new WeakReference<>(context);
        }

        void setTextLength(int textLength) {
            this.textLength = textLength;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            SpannableBuilder builder = visitor.builder();
            Context context = contextRef.get();
            if (context != null) {
                // Smiley offsets are relative to this text chunk. Adding start moves them into the
                // position of the whole rendered builder.
                for (SmileySpan smileySpan : Smiley.getSmileySpans(context, text, textLength)) {
                    builder.setSpan(
                            smileySpan.getSpan(),
                            start + smileySpan.getStart(),
                            start + smileySpan.getEnd(),
                            smileySpan.getFlags());
                }
            }
        }
    }

    /**
     * Smileys support for TextView
     */
    private final SmileyTextListener textListener;

    /**
     * Xml post processing flag
     */
    private final boolean postProcess;

    /**
     * Default color passed to the color span factory
     */
    private int defaultColor;

    /**
     * Constructor
     *
     * @param context Current context
     * @param defaultColor Default color
     * @param postProcess Should have post-processing
     */
    private SmileyPlugin(@NonNull Context context, int defaultColor, boolean postProcess) {
        this.textListener = new SmileyTextListener(context);
        this.defaultColor = defaultColor;
        this.postProcess = postProcess;
    }

    /**
     * Create smiley plugin
     *
     * @param context Current context
     * @return MarkwonPlugin Markwon
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static SmileyPlugin create(@NonNull Context context) {
        // White is the default color, and post-processing is off.
        return new SmileyPlugin(context, Color.WHITE, false);
    }

    /**
     * Create smiley plugin
     *
     * @param context Current context
     * @param defaultColor Default color
     * @return MarkwonPlugin Markwon
     */
    @NonNull
    public static SmileyPlugin create(@NonNull Context context, int defaultColor) {
        return new SmileyPlugin(context, defaultColor, false);
    }

    /**
     * Create smiley plugin
     *
     * @param context Current context
     * @param postProcess Should have post-processing
     *
     * @return MarkwonPlugin Markwon
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static SmileyPlugin create(@NonNull Context context, boolean postProcess) {
        return new SmileyPlugin(context, Color.WHITE, postProcess);
    }

    /**
     * Create smiley plugin
     *
     * @param context Current context
     * @param defaultColor Default color
     * @param postProcess Should have post-processing
     *
     * @return MarkwonPlugin Markwon
     */
    @NonNull
    public static SmileyPlugin create(@NonNull Context context, int defaultColor, boolean postProcess) {
        return new SmileyPlugin(context, defaultColor, postProcess);
    }

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        // The smiley listener is attached to CorePlugin, so CorePlugin must be present for smileys
        // to render.
        registry.require(
                CorePlugin.class,
                core -> core.addOnTextAddedListener(this.textListener)
        );
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        builder.extensions(Collections.singleton(MarkdownExtension.create(postProcess)));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.linkResolver(new CustomLinkResolver());
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        // Render color nodes: store their color in the render props, then apply spans
        MarkwonVisitor.NodeVisitor nodeVisitor = (visitor, node) -> {
            ColorNode colorNode = (ColorNode) node;
            // Recorded before the children are visited, so the span covers exactly the node's
            // rendered text.
            final int length = visitor.length();
            visitor.visitChildren(colorNode);
            // The color goes into the render props before spans are set, so the color span factory
            // can read it.
            ColorProps.COLOR.set(visitor.renderProps(), colorNode.getColor());
            visitor.setSpansForNodeOptional(colorNode, length);
        };
        builder.on(ColorNode.class, nodeVisitor);
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // This color is handed to the span factory as its default.
        builder.setFactory(ColorNode.class, new ColorSpanFactory(defaultColor));
    }

    @NonNull
    @Override
    public String processMarkdown(@NonNull String markdown) {
        // This runs before parsing and rendering, so every onTextAdded call sees this length.
        // Trimming keeps surrounding blanks from blocking the large size: " :)\n" trims to 2,
        // which equals the ":)" match length.
        textListener.setTextLength(markdown.trim().length());
        return super.processMarkdown(markdown);
    }
}
