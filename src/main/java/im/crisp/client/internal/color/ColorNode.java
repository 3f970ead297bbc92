/*
 * An inline markdown node whose only added state is a colour already resolved to an int.
 * COLOR_PATTERN finds the tag: "${red}[hi]" gives group 1 "red" and group 2 "hi", "${#ff0000}[]"
 * matches with empty text, and "${rgb(1,2,3)}[x]" doesn't match, as brackets and commas are
 * outside group 1's set.
 */
package im.crisp.client.internal.color;

import androidx.annotation.ColorInt;

import java.util.regex.Pattern;

import org.commonmark.node.CustomNode;

/**
 * Inline node for text written in a colour, from the "${color}[text]" tag. The colour is any value
 * Color.parseColor reads ("#ff0000", "#80ff0000", "red"); the text is shown as written.
 */
public final class ColorNode extends CustomNode {

    // Fields

    /**
     * Anchored at the start, as the inline parser matches from its current index. Group 1 is the
     * colour, group 2 the text (may be empty, no closing bracket inside).
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("^\\$\\{([#a-zA-Z0-9]+)}\\[([^\\]]*)\\]");

    @ColorInt
    private final int color;

    // Methods

    public ColorNode(@ColorInt int color) {
        // Takes the parsed int, so a colour name must be resolved before the node is made.
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }
}
