/*
 * Assembles a fresh Markwon renderer on every call from a fixed plugin chain: Glide image loading,
 * underline, smileys, and a local image plugin. The image plugin hooks into parsing,
 * configuration, visiting and span creation. The second getMarkwon adds LinkHighlightPlugin, bound
 * to a view, on top of that same chain. Nothing is cached, so each call builds a new instance.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown2.MarkwonUnderlinePlugin;
import im.crisp.client.internal.markdown4.LinkHighlightPlugin;
import im.crisp.client.internal.markdown5.SmileyPlugin;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.image.glide.GlideImagesPlugin;

import org.commonmark.node.Image;
import org.commonmark.parser.Parser;

/**
 * Builds the Markwon instance that renders message text: markdown with underlines ("__text__"),
 * smileys, colour tags and video links, links opened through CustomLinkResolver, and images
 * loaded by Glide, drawn with rounded corners (a play button over video thumbnails), each wrapped
 * in a link to itself.
 */
public final class MarkwonProvider {

    /**
     * Images: the visitor for commonmark's images and the video thumbnails, their span factory,
     * their size resolver, and the post processor that makes them links.
     */
    private static final class CrispImagePlugin extends AbstractMarkwonPlugin {

        // Fields

        @NonNull
        private final Context context;

        // Methods

        private CrispImagePlugin(@NonNull Context context) {
            // Kept only for the span factory, which needs it to build image spans.
            this.context = context;
        }

        @Override
        public void configureParser(@NonNull Parser.Builder builder) {
            // Runs after commonmark parsing, so the post processor sees the finished node tree.
            builder.postProcessor(new ImageLinkPostProcessor());
        }

        @Override
        public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
            // Replaces the configuration's image size resolver, so every image measured through
            // this configuration uses this one.
            builder.imageSizeResolver(new CrispImageSizeResolver());
        }

        @Override
        public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
            // Visitors are looked up by the node's exact class, so ImageNode needs its own entry.
            ImageVisitor imageVisitor = new ImageVisitor();
            // One visitor shared by both node classes, so plain images and ImageNode instances are
            // visited the same way.
            builder.on(Image.class, imageVisitor);
            builder.on(ImageNode.class, imageVisitor);
        }

        @Override
        public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
            // Only ImageNode gets a factory here; plain Image nodes use the factory that other
            // plugins registered for Image.
            builder.setFactory(ImageNode.class, new CrispImageSpanFactory(context));
        }
    }

    // Methods

    private MarkwonProvider() {
    }

    @NonNull
    private static Markwon.Builder builder(@NonNull Context context) {
        // CrispImagePlugin is registered last, after GlideImagesPlugin, so its visitor and size
        // resolver registrations are made after Glide's.
        return Markwon.builder(context)
                .usePlugin(GlideImagesPlugin.create(context))
                .usePlugin(MarkwonUnderlinePlugin.create())
                .usePlugin(SmileyPlugin.create(context))
                .usePlugin(new CrispImagePlugin(context));
    }

    /**
     * @param context Current context
     * @return The Markwon instance rendering message text
     */
    @NonNull
    public static Markwon getMarkwon(@NonNull Context context) {
        return builder(context).build();
    }

    /**
     * The same renderer, whose link taps show as a pressed state on the given view's foreground
     * (for example the message bubble) instead of a highlight of the link text.
     *
     * @param context Current context
     * @param view    View showing the pressed state
     * @return The Markwon instance rendering message text
     */
    @NonNull
    public static Markwon getMarkwon(@NonNull Context context, @NonNull View view) {
        // LinkHighlightPlugin is added after the shared chain, so only this variant ties link taps
        // to the view.
        return builder(context).usePlugin(LinkHighlightPlugin.attach(view)).build();
    }
}
