package im.crisp.client.internal.markdown4;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

// Markwon plugin that customizes text rendering behavior in TextView instances.
// It configures `CorePlugin` to allow explicit movement methods and sets a custom link movement method via `ForegroundLinkMovementMethod`,
// with a transparent highlight color.
public final class LinkHighlightPlugin extends AbstractMarkwonPlugin {

    /**
     * One movement method per plugin, reused for every TextView it renders into, so press feedback
     * always lands on the view given to attach.
     */
    @NonNull private final ForegroundLinkMovementMethod movementMethod;

    @NonNull
    public static LinkHighlightPlugin attach(@NonNull final View view) {
        return new LinkHighlightPlugin(view);
    }

    private LinkHighlightPlugin(@NonNull final View view) {
        this.movementMethod = new ForegroundLinkMovementMethod(view);
    }

    /**
     * Tells CorePlugin a movement method is set explicitly, so it does not install its own and
     * replace ours.
     */
    public void configure(@NonNull final MarkwonPlugin.Registry registry) {
        registry.require(CorePlugin.class)
                .hasExplicitMovementMethod(true);
    }

    /**
     * Transparent highlight hides the default link selection color; press feedback comes from the
     * view foreground instead.
     */
    public void afterSetText(@NonNull TextView textView) {
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(movementMethod);
    }
}
