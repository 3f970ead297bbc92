/*
 * Renders sample markdown through the chat's Markwon instance and checks the shown text and where
 * each style span sits. span requires exactly one span of a type over an exact range. The cases
 * cover bold, underline and emphasis, a colour tag, a video link turned into a thumbnail image
 * under a link, smileys drawn as images, link clicks through the app's resolver, and the
 * original-image address built by ImageUrlUtils.
 */
package im.crisp.client.internal.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import im.crisp.client.internal.threading.ImageUrlUtils;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.spans.EmphasisSpan;
import io.noties.markwon.core.spans.LinkSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.image.AsyncDrawableSpan;

/**
 * Message text rendered by the chat's Markwon instance.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkwonProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built from the application context for each test instance; the link test builds its own
     * instance from an Activity and a TextView instead.
     */
    private final Markwon markwon = MarkwonProvider.getMarkwon(context);

    /**
     * Fails unless exactly one span of the type exists in the whole text and it covers start to
     * end, end exclusive, then returns it for further checks.
     */
    private static <T> T span(Spanned text, Class<T> type, int start, int end) {
        T[] spans = text.getSpans(0, text.length(), type);
        assertEquals(type.getSimpleName(), 1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void boldUnderlineAndEmphasis() {
        // The markers are removed, so offsets count only shown characters: bold is 0 to 4, then
        // under 5 to 10, then em 11 to 13. A double underscore gives underline here, not bold.
        Spanned text = markwon.toMarkdown("**bold** __under__ _em_");
        assertEquals("bold under em", text.toString());
        span(text, StrongEmphasisSpan.class, 0, 4);
        span(text, UnderlineSpan.class, 5, 10);
        span(text, EmphasisSpan.class, 11, 13);
    }

    @Test
    public void colourTagIsColouredAndBadColourStaysText() {
        // A colour tag inside bold is both coloured and bold over the same 3 characters, while a
        // tag whose colour does not parse stays exactly as typed.
        Spanned text = markwon.toMarkdown("**${#ff0000}[red]** and ${nocolor}[plain]");
        assertEquals("red and ${nocolor}[plain]", text.toString());
        // 0xffff0000 is #ff0000 with full alpha added.
        assertEquals(0xffff0000, span(text, ForegroundColorSpan.class, 0, 3).getForegroundColor());
        span(text, StrongEmphasisSpan.class, 0, 3);
    }

    @Test
    public void videoLinkBecomesThumbnailWithPlayButton() {
        String markdown = "Watch ${youtube}[My video](abc123)";
        // The link is the paragraph's last child; its first child must be the project's ImageNode
        // with a play button.
        Node link = markwon.parse(markdown).getFirstChild().getLastChild();
        assertTrue(link instanceof Link);
        assertTrue(((ImageNode) link.getFirstChild()).hasPlayButton());

        Spanned text = markwon.toMarkdown(markdown);
        // The thumbnail replaces the link text with one character at offset 6, right after "Watch
        // ", and the link span covers that same character, so tapping the image opens the video
        // page.
        AsyncDrawableSpan image = span(text, AsyncDrawableSpan.class, 6, 7);
        assertEquals("https://img.youtube.com/vi/abc123/hqdefault.jpg", image.getDrawable().getDestination());
        assertTrue(image.getDrawable() instanceof RoundedAsyncDrawable);
        assertEquals("https://www.youtube.com/watch?v=abc123", span(text, LinkSpan.class, 6, 7).getLink());
    }

    @Test
    public void smileyIsImageAndLoneSmileyLarger() {
        ImageSpan inline = span(markwon.toMarkdown("hi :) there"), ImageSpan.class, 3, 5);
        ImageSpan lone = span(markwon.toMarkdown(":)"), ImageSpan.class, 0, 2);
        // A smiley alone in a message is drawn larger than one inside text, compared by drawable
        // bounds width.
        assertTrue(lone.getDrawable().getBounds().width() > inline.getDrawable().getBounds().width());
    }

    @Test
    public void linkOpensThroughCustomLinkResolver() {
        // A real started Activity lets the click start an activity that Robolectric's shadow then
        // records.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView textView = new TextView(activity);
        MarkwonProvider.getMarkwon(activity, textView).setMarkdown(textView, "[site](https://example.com/page)");

        // Clicking the span goes through the resolver; the intent it started is read back from the
        // shadow.
        span((Spanned) textView.getText(), LinkSpan.class, 0, 4).onClick(textView);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
        // The app that opens the link gets no access to this app's content.
        assertEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void originalImageUrlKeepsTheImagesOwnQuery() {
        String image = "https://cdn.example.test/a.png?w=1&h=2";
        // The image address travels inside the url query parameter. Parsing it back must give the
        // full address, ?w=1&h=2 included, so its own query is escaped rather than merged into the
        // outer one.
        assertEquals(image, Uri.parse(ImageUrlUtils.buildOriginalUrl(image)).getQueryParameter("url"));
    }
}
