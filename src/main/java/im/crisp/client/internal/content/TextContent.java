/*
 * An immutable holder of a text message's markdown. Gson maps it to the "text" key, and the
 * constructor stores the string as given.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a text message (markdown text).
 */
public final class TextContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("text")
    private final String text;

    // Constructor

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    // Methods

    @NonNull
    public String getText() {
        return text;
    }
}
