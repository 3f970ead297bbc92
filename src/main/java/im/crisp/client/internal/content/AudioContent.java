package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of an audio message: {url, type, duration}.
 */
public final class AudioContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("url")
    private final String url;

    @NonNull
    @SerializedName("type")
    private final String type;

    // In seconds
    @SerializedName("duration")
    private final int duration;

    // Constructor

    public AudioContent(@NonNull String url, @NonNull String type, int duration) {
        this.url = url;
        this.type = type;
        this.duration = duration;
    }

    // Methods

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * The audio's MIME type.
     */
    @NonNull
    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
