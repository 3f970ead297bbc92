package im.crisp.client.internal.smiley;

import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * Encapsulate span smiley to set it on spannable string
 */
public final class SmileySpan {
    private final ImageSpan span;
    /**
     * start is inclusive and end exclusive. Both are offsets into the text that was scanned.
     */
    private final int start, end;

    public SmileySpan(@NonNull ImageSpan span, int start, int end) {
        this.span = span;
        this.start = start;
        this.end = end;
    }

    /**
     * @return The image span
     */
    @NonNull
    public ImageSpan getSpan() {
        return span;
    }

    /**
     * @return Position of the first span character
     */
    public int getStart() {
        return start;
    }

    /**
     * @return Position after the last span character
     */
    public int getEnd() {
        return end;
    }

    /**
     * @return Flags of the span
     */
    public int getFlags() {
        // Text inserted at the start of the span joins it, and text inserted at its end does not.
        return Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
    }

}
