package im.crisp.client.internal.markdown5;

import androidx.annotation.NonNull;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

import im.crisp.client.internal.processor.CustomPostProcessor;

/**
 * Provide a CommonMark extension involving the custom inline parser
 */
final class MarkdownExtension implements Parser.ParserExtension {

    /**
     * Post processing flag
     */
    private final boolean postProcess;

    /**
     * Constructor
     *
     * @param postProcess Should have post-processing
     */
    private MarkdownExtension(boolean postProcess) {
        this.postProcess = postProcess;
    }

    /**
     * Create markdown extension
     *
     * @param postProcess Should have post-processing
     *
     * @return Markdown Extension
     */
    static Extension create(boolean postProcess) {
        return new MarkdownExtension(postProcess);
    }

    @Override
    public void extend(@NonNull Parser.Builder parserBuilder) {
        // Every parser built with this extension uses the custom inline parser, so '$' tags are
        // recognised.
        parserBuilder.inlineParserFactory(CustomTagInlineParser::new);
        // The post processor is added only on request. Without it the tree is left as parsed.
        if (postProcess)
            parserBuilder.postProcessor(new CustomPostProcessor());
    }
}
