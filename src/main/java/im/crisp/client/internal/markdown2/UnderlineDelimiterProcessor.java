/*
 * Parses "__text__" into an UnderlineNode for commonmark. The parser hands this processor matching
 * runs of '_' of at least two characters; process moves every node between the opener and the
 * closer under a new UnderlineNode placed right after the opener.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

final class UnderlineDelimiterProcessor implements DelimiterProcessor {

    private static final char DELIMITER_CHAR = '_';

    @Override
    public char getOpeningCharacter() {
        return UnderlineDelimiterProcessor.DELIMITER_CHAR;
    }

    @Override
    public char getClosingCharacter() {
        return UnderlineDelimiterProcessor.DELIMITER_CHAR;
    }

    @Override
    public int getMinLength() {
        // A run shorter than two underscores is not handled by this processor.
        return 2;
    }

    /**
     * Consumes two underscores from each side per match; longer runs leave extra characters for
     * the parser to process again.
     */
    @Override
    public int getDelimiterUse(DelimiterRun opener, DelimiterRun closer) {
        // Always use two delimiters
        return 2;
    }

    @Override
    public void process(Text opener, Text closer, int delimiterUse) {
        // Only a two-delimiter use builds a node; any other count leaves the tree unchanged.
        if (delimiterUse == 2) {
            Node node = new UnderlineNode();
            Node child = opener.getNext();
            while (child != null && child != closer) {
                // next is read first because appendChild unlinks child from its old siblings.
                Node next = child.getNext();
                node.appendChild(child);
                child = next;
            }
            // The node goes right after the opener, so the underlined text keeps its place between
            // the two delimiter text nodes.
            opener.insertAfter(node);
        }
    }

}
