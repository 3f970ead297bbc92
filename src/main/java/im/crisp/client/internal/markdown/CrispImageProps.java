package im.crisp.client.internal.markdown;

import io.noties.markwon.Prop;

/**
 * Render props of images besides Markwon's own ImageProps.
 */
public final class CrispImageProps {

    // Fields

    public static final Prop<Boolean> SHOW_PLAY_BUTTON = Prop.of("show-play-button");

    // Methods

    private CrispImageProps() {
    }
}
