/*
 * A commonmark Image node with one extra flag, fixed at construction and read through
 * hasPlayButton, that says whether a play button is drawn over the image.
 */
package im.crisp.client.internal.markdown;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.commonmark.node.Image;

/**
 * An image that may be drawn with a play button over it, as the thumbnail of a video link.
 */
public final class ImageNode extends Image {

    // Fields

    private final boolean playButton;

    // Methods

    public ImageNode(@NonNull String destination, @Nullable String title, boolean playButton) {
        super(destination, title);
        this.playButton = playButton;
    }

    public boolean hasPlayButton() {
        return playButton;
    }
}
