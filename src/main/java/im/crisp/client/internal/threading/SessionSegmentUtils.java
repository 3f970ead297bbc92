package im.crisp.client.internal.threading;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * A utility class for session segment operations.
 * <p>
 * This class provides methods to strip quotes around a segment.
 */
public final class SessionSegmentUtils {

    private static final @NonNull List<Character> QUOTE_CHARS = Arrays.asList('\'', '"');

    /**
     * Removes quotes (' or ") from the input segment.
     *
     * @param segment the segment to unquote.
     * @return the unquoted segment.
     */
    public static String stripQuotes(
            @NonNull final String segment
    ) throws IllegalArgumentException {
        final int segmentLength = segment.length();
        // An empty segment is rejected rather than returned.
        if (segmentLength == 0) {
            throw new IllegalArgumentException("Trying to set empty session segment, ignoring...");
        }
        final int lastIndex = segmentLength - 1;
        final char first = segment.charAt(0);
        final char last = segment.charAt(lastIndex);
        final boolean isFirstQuote = QUOTE_CHARS.contains(first);
        // Strips only when both ends are quote characters, which need not match. For example,
        // "'vip\"" gives vip.
        if (isFirstQuote && QUOTE_CHARS.contains(last)) {
            // A lone quote, or a pair of quotes, would leave nothing behind, so it is rejected.
            if (segmentLength < 3) {
                throw new IllegalArgumentException("Session segment \"" + segment + "\" is empty after trimming quotes (' or \"), ignoring...");
            }
            return segment.substring(1, lastIndex);
        }
        return segment;
    }
}
