package im.crisp.client.internal.markdown5;

import android.graphics.Color;

import androidx.annotation.Nullable;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.markdown3.VideoLink;
import im.crisp.client.internal.parser.BaseInlineParser;

/**
 * The CustomTagInlineParser, extending the standard InlineParser provided by CommonMark. This class
 * is responsible for parsing inlines and replacing them by video and color nodes.
 */
final class CustomTagInlineParser extends BaseInlineParser {

    /**
     * Default constructor
     * @param inlineParserContext InlineParserContext
     */
    CustomTagInlineParser(InlineParserContext inlineParserContext) {
        super(inlineParserContext);
    }

    /**
     * Parse different patterns (video or color), special nodes are updated in case of match.
     * @return The parsed special node, or null if nothing matched
     */
    @Nullable
    private Node parseSpecialNode() {
        // Saved so that any input taken by a successful match() can be given back when no node is
        // built from it.
        int currentIndex = index;
        String videoTag, colorTag;
        Pattern pattern;
        // Match video url
        if ((videoTag = match(pattern = VideoLink.VIDEO_LINK_PATTERN)) != null) {
            // The matched text is matched again with the same pattern to read its groups. The
            // color branch runs only when the video pattern did not match at all.
            Matcher matcher = pattern.matcher(videoTag);
            if (matcher.find()) {
                String provider = matcher.group(1), title = matcher.group(2), videoId = matcher.group(3);
                // All three groups are needed. If any one is missing, no node is built and the
                // index is rewound.
                if (provider != null && title != null &&  videoId != null) {
                    return VideoLink.toNode(new VideoLink(provider, title, videoId));
                }
            }
        }
        // Match color
        else if ((colorTag = match(pattern = ColorNode.COLOR_PATTERN)) != null) {
            Matcher matcher = pattern.matcher(colorTag);
            if (matcher.find()) {
                String colorString = matcher.group(1), innerText = matcher.group(2);
                if (colorString != null && innerText != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a color string it does
                        // not know. The exception is swallowed, so the text is rewound and parsed
                        // as ordinary text.
                        int color = Color.parseColor(colorString);
                        ColorNode node = new ColorNode(color);
                        node.appendChild(new Text(innerText));
                        return node;
                    }
                    catch (IllegalArgumentException ignored) { /* no-op */ }
                }
            }
        }
        // No match, index is reset
        index = currentIndex;
        return null;
    }

    @Override
    protected BitSet calculateSpecialCharacters(BitSet specialCharacters) {
        BitSet bitSet = super.calculateSpecialCharacters(specialCharacters);
        // '$' has to be marked special. Otherwise the parser would take it as plain text and
        // parseInline would never stop on it.
        bitSet.set('$');
        return bitSet;
    }

    @Override
    protected Node parseInline(Node previous) {
        Node node;
        char character = peek();
        // Characters in special nodes
        if (character == '$') {
            node = parseSpecialNode();
        } else {
            node = null;
        }
        if (node != null) {
            return node;
        } else {
            // This is also reached when a '$' tag fails to parse. The index has already been
            // restored, so '$' gets the default handling.
            return super.parseInline(previous);
        }
    }
}
