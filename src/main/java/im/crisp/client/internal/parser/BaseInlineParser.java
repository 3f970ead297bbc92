/*
 * Wraps commonmark's InlineParserImpl so that subclasses can splice in custom nodes. parse
 * replaces each custom span with one private-use character, lets the wrapped parser run, then
 * walks the block to put the nodes back. The input, index, nodes and sources fields are reset on
 * every parse call, so an instance handles one content at a time.
 */
package im.crisp.client.internal.parser;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.Code;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;

/**
 * An inline parser that lets a subclass build its own nodes at the characters it marks special,
 * and leaves everything else to commonmark's own inline parser.
 *
 * The content is walked once: at each special character parseInline is asked for a node; the text
 * a node was built from is replaced by a private-use placeholder character (one per node). The
 * whole remaining text is then parsed by commonmark's InlineParserImpl, so emphasis, links and
 * the custom delimiters work around and across the custom nodes, and each placeholder found in
 * the resulting text is replaced by its node.
 */
public abstract class BaseInlineParser implements InlineParser {

    // Fields

    /**
     * First of the private-use characters standing for the custom nodes. Message text does not
     * carry them.
     */
    private static final char PLACEHOLDER = '\uE000';

    /**
     * Built once per instance from the given context; it parses everything left after the
     * placeholders are put in.
     */
    private final InlineParser inlineParser;
    /**
     * Filled in the constructor, so an override of calculateSpecialCharacters runs before the
     * subclass's own fields are assigned and must not rely on them.
     */
    private final BitSet specialCharacters;

    private String input;
    /**
     * Position in the content being walked. parseInline reads from here, and a node it builds
     * covers the text up to where it leaves the index.
     */
    protected int index;

    /**
     * nodes.get(i) is the node whose placeholder is PLACEHOLDER + i, and sources.get(i) is the
     * input text it was built from; the two lists always grow together.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<String> sources = new ArrayList<>();

    // Methods

    protected BaseInlineParser(InlineParserContext inlineParserContext) {
        this.inlineParser = new InlineParserImpl(inlineParserContext);
        this.specialCharacters = calculateSpecialCharacters(new BitSet());
    }

    /**
     * The characters at which parseInline is asked for a node. commonmark's own special characters
     * need not be in it: its parser handles them anyway.
     */
    protected BitSet calculateSpecialCharacters(BitSet specialCharacters) {
        return specialCharacters;
    }

    /**
     * Builds a node from the text at index, moving index past it. The default builds none and
     * leaves the text to commonmark's parsing.
     *
     * @param previous The node built before this one, or null
     * @return The node, or null
     */
    @Nullable
    protected Node parseInline(@Nullable Node previous) {
        return null;
    }

    /**
     * If the pattern matches at index, returns the matched text and moves index past it.
     */
    @Nullable
    protected String match(Pattern pattern) {
        if (index >= input.length()) {
            return null;
        }
        Matcher matcher = pattern.matcher(input);
        // find searches from index onward. With the default anchoring bounds a leading ^ ties the
        // match to index; otherwise a later match also moves index past the text before it.
        matcher.region(index, input.length());
        if (matcher.find()) {
            index = matcher.end();
            return matcher.group();
        }
        return null;
    }

    /**
     * @return The character at index, or '\0' at the end of the content
     */
    protected char peek() {
        return index < input.length() ? input.charAt(index) : '\0';
    }

    @Override
    public void parse(String content, Node block) {
        input = content;
        // Reset on every call, so node numbering starts again at PLACEHOLDER for each content.
        index = 0;
        nodes.clear();
        sources.clear();

        StringBuilder text = new StringBuilder();
        Node previous = null;
        while (index < input.length()) {
            int start = index;
            // The else branch copies the character at the current index. A parseInline that
            // returns null is therefore expected to leave index where it was, and one that returns
            // a node must have moved index forward, or the loop asks again at the same place.
            Node node = specialCharacters.get(input.charAt(index)) ? parseInline(previous) : null;
            if (node != null) {
                text.append((char) (PLACEHOLDER + nodes.size()));
                nodes.add(node);
                // Keeps the exact text the node came from, to put back inside code spans.
                sources.add(input.substring(start, index));
                previous = node;
            } else {
                text.append(input.charAt(index++));
            }
        }

        // The wrapped parser builds the tree from the text with placeholders, which end up as
        // ordinary characters in Text or Code literals.
        inlineParser.parse(text.toString(), block);
        // Skips the tree walk when no custom nodes were built.
        if (!nodes.isEmpty()) {
            insertNodes(block);
        }
    }

    /**
     * Replaces the placeholders in the text under parent by their nodes. In code spans, which are
     * shown as written, they are put back as their source text.
     */
    private void insertNodes(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            // next is read before the child can be unlinked or get nodes inserted before it, so
            // the walk goes on with the original sibling.
            Node next = child.getNext();
            if (child instanceof Text) {
                insertNodes((Text) child);
            } else if (child instanceof Code) {
                Code code = (Code) child;
                // The code literal is rebuilt one character at a time: a placeholder whose
                // position is in range becomes its source text, and every other character is kept.
                StringBuilder literal = new StringBuilder();
                for (char character : code.getLiteral().toCharArray()) {
                    int position = character - PLACEHOLDER;
                    if (position >= 0 && position < nodes.size()) {
                        literal.append(sources.get(position));
                    } else {
                        literal.append(character);
                    }
                }
                code.setLiteral(literal.toString());
            } else {
                // Other containers, such as emphasis or links, are searched recursively.
                insertNodes(child);
            }
            child = next;
        }
    }

    private void insertNodes(Text text) {
        String literal = text.getLiteral();
        int start = 0;
        for (int i = 0; i < literal.length(); i++) {
            int position = literal.charAt(i) - PLACEHOLDER;
            if (position >= 0 && position < nodes.size()) {
                if (i > start) {
                    text.insertBefore(new Text(literal.substring(start, i)));
                }
                text.insertBefore(nodes.get(position));
                start = i + 1;
            }
        }
        // Nothing follows the last placeholder, so the original Text would be empty and is
        // removed.
        if (start == literal.length()) {
            text.unlink();
        } else if (start > 0) {
            // start is above 0 only when a placeholder was found; the tail after the last one
            // stays in this Text.
            text.setLiteral(literal.substring(start));
        }
    }
}
