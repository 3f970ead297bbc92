/*
 * Produces the Android UnderlineSpan that Markwon attaches to text rendered from an UnderlineNode.
 */
package im.crisp.client.internal.markdown2;

import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

final class UnderlineSpanFactory implements SpanFactory {

    @Override
    @NonNull
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // Returns a new span on each call, because a single span object set on a Spannable a
        // second time is moved rather than added.
        return new UnderlineSpan();
    }

}
