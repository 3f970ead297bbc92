package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of an animation message (a GIF): {url, type}.
 */
public final class AnimationContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("url")
    private final String url;

    @NonNull
    @SerializedName("type")
    private final String type;

    // Constructor

    public AnimationContent(@NonNull String url, @NonNull String type) {
        this.url = url;
        this.type = type;
    }

    // Methods

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * The animation's MIME type.
     */
    @NonNull
    public String getType() {
        return type;
    }
}
