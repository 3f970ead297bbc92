/*
 * Custom commonmark node marking underlined text; its opening and closing delimiters are both
 * "__", matching the two underscores consumed by the delimiter processor.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.node.CustomNode;
import org.commonmark.node.Delimited;

final class UnderlineNode extends CustomNode implements Delimited {

    private static final String DELIMITER = "__";

    @Override
    public String getOpeningDelimiter() {
        return UnderlineNode.DELIMITER;
    }

    @Override
    public String getClosingDelimiter() {
        return UnderlineNode.DELIMITER;
    }

}
