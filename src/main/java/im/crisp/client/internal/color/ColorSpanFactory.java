/*
 * A Markwon span factory for colour nodes. It holds one fallback colour and reads the node's
 * colour from the render props at each call.
 */
package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * Colours a ColorNode's text with the colour in its render props, or the default colour when none
 * was set.
 */
public final class ColorSpanFactory implements SpanFactory {

    // Fields

    @ColorInt
    private final int defaultColor;

    // Methods

    public ColorSpanFactory(@ColorInt int defaultColor) {
        this.defaultColor = defaultColor;
    }

    @Override
    @NonNull
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // A new span per call, because one span object set on a Spannable twice only moves; with
        // no COLOR prop the constructor's colour is used.
        return new ForegroundColorSpan(ColorProps.COLOR.get(props, defaultColor));
    }
}
