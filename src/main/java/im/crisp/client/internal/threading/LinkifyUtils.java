package im.crisp.client.internal.threading;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A utility class for transforming URLs into clickable links.
 * <p>
 * This class provides a method that replaces the {@link URLSpan} objects of a TextView
 * with clickable spans that open their URL through {@link LinkOpener}.
 */
public final class LinkifyUtils {

    public static void makeUrlsClickable(@NonNull final TextView textView) {
        SpannableStringBuilder builder = SpannableStringBuilder.valueOf(textView.getText());
        URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan urlSpan : spans) {
                // The URL is read before the span is removed, because the click handler needs it
                // afterwards.
                final String url = urlSpan.getURL();
                final ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        LinkOpener.openLink(view.getContext(), url);
                    }
                };

                final int start = builder.getSpanStart(urlSpan);
                final int end = builder.getSpanEnd(urlSpan);
                final int flags = builder.getSpanFlags(urlSpan);

                // The new span reuses the same range and flags, so only the click target changes
                // and every link opens through LinkOpener.
                builder.removeSpan(urlSpan);
                builder.setSpan(clickableSpan, start, end, flags);
            }

            // The text is replaced only when at least one URLSpan was found.
            textView.setText(builder);
        }
    }
}
