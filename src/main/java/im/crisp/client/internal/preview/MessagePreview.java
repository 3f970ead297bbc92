/*
 * Gson fills this from a message's preview item through the private constructor. toPreview copies
 * it into the public Preview type and uses the builder for the embedded part only when the JSON
 * had one.
 */
package im.crisp.client.internal.preview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Preview;

/**
 * A link preview, as an item of the message JSON's "preview" list:
 * {url, website, title, preview?: {excerpt?, image?, embed?}}.
 */
public final class MessagePreview {

    // Fields

    @NonNull
    @SerializedName("url")
    private String url;

    @NonNull
    @SerializedName("website")
    private String website;

    @NonNull
    @SerializedName("title")
    private String title;

    @Nullable
    @SerializedName("preview")
    private Embedded preview;

    // Constructor

    private MessagePreview() {
    }

    // Methods

    /**
     * The public form, which also carries everything the chat shows of a preview.
     */
    @NonNull
    public Preview toPreview() {
        // Stays null when the JSON had no preview object, so the public preview then has no
        // embedded part.
        Preview.EmbeddedPreview embedded = null;
        if (preview != null) {
            // Each embedded field may be null and is passed on as it was read.
            embedded = new Preview.EmbeddedPreview.Builder()
                    .setExcerpt(preview.excerpt)
                    .setImage(preview.image)
                    .setEmbed(preview.embed)
                    .build();
        }
        return new Preview(url, website, title, embedded);
    }

    // Classes

    private static final class Embedded {

        /**
         * All three embedded parts are optional in the JSON.
         */
        @Nullable
        @SerializedName("excerpt")
        private String excerpt;

        @Nullable
        @SerializedName("image")
        private String image;

        @Nullable
        @SerializedName("embed")
        private String embed;
    }
}
