package im.crisp.client.internal.color;

import io.noties.markwon.Prop;

/**
 * Render props of colour nodes, set by the visitor before their spans are made.
 */
public final class ColorProps {

    // Fields

    public static final Prop<Integer> COLOR = Prop.of("color");

    // Methods

    private ColorProps() {
    }
}
