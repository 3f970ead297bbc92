package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a file message: {name, url, type}.
 */
public final class FileContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("name")
    private final String name;

    @NonNull
    @SerializedName("url")
    private final String url;

    @NonNull
    @SerializedName("type")
    private final String type;

    // Constructor

    public FileContent(@NonNull String name, @NonNull String url, @NonNull String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    // Methods

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * The file's MIME type.
     */
    @NonNull
    public String getType() {
        return type;
    }
}
