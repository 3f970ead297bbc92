/*
 * Holds the link preview attached to a message: a target URL, website and title, plus an optional
 * EmbeddedPreview carrying excerpt, image and embed strings. Each field has a Gson @SerializedName
 * key, so JSON objects with url, website, title and preview keys map onto these fields and back.
 * EmbeddedPreview has a private constructor, so code outside this class gets one through
 * EmbeddedPreview.Builder, then passes it to the Preview constructor.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents the preview of a message.
 */
public final class Preview
{
    /**
     * Field values are fixed at construction; none of the classes here has a setter on the built
     * object.
     */
    @SerializedName(value = "url")
    @NonNull
    private final String url;

    @SerializedName(value = "website")
    @NonNull
    private final String website;

    @SerializedName(value = "title")
    @NonNull
    private final String title;

    @SerializedName(value = "preview")
    @Nullable
    private final EmbeddedPreview preview;

    public Preview(@NonNull String pUrl, @NonNull String pWebsite, @NonNull String pTitle,
                   @Nullable EmbeddedPreview pPreview)
    {
        this.url = pUrl;
        this.website = pWebsite;
        this.title = pTitle;
        // Null means the preview has no embedded part, and getPreview returns null in that case.
        this.preview = pPreview;
    }

    /**
     * Clickable target URL.
     */
    @NonNull
    public String getUrl()
    {
        return this.url;
    }

    /**
     * Preview hostname.
     */
    @NonNull
    public String getWebsite()
    {
        return this.website;
    }

    /**
     * Preview title.
     */
    @NonNull
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Optional embedded preview object.
     */
    @Nullable
    public EmbeddedPreview getPreview()
    {
        return this.preview;
    }

    /**
     * Optional embedded preview information.
     */
    public static final class EmbeddedPreview
    {
        @SerializedName(value = "excerpt")
        @Nullable
        private final String excerpt;

        @SerializedName(value = "image")
        @Nullable
        private final String image;

        @SerializedName(value = "embed")
        @Nullable
        private final String embed;

        /**
         * Copies the builder's current values. Later setter calls on the same builder do not
         * change an object that was already built.
         */
        private EmbeddedPreview(@NonNull Builder builder)
        {
            this.excerpt = builder.excerpt;
            this.image = builder.image;
            this.embed = builder.embed;
        }

        /**
         * Optional preview description excerpt.
         */
        @Nullable
        public String getExcerpt()
        {
            return this.excerpt;
        }

        /**
         * Optional preview image URL.
         */
        @Nullable
        public String getImage()
        {
            return this.image;
        }

        /**
         * Optional preview embed URL.
         */
        @Nullable
        public String getEmbed()
        {
            return this.embed;
        }

        /**
         * Every setter returns the builder itself so calls can be chained, e.g. new
         * Builder().setImage(u).build().
         */
        public static final class Builder
        {
            /**
             * Fields start as null, so any part that is never set stays null in the built
             * EmbeddedPreview.
             */
            private String excerpt;
            private String image;
            private String embed;

            /**
             * A textual description/excerpt.
             */
            public Builder setExcerpt(@Nullable String pExcerpt)
            {
                this.excerpt = pExcerpt;
                return this;
            }

            /**
             * An image source URL.
             */
            public Builder setImage(@Nullable String pImage)
            {
                this.image = pImage;
                return this;
            }

            /**
             * A media embed URL.
             */
            public Builder setEmbed(@Nullable String pEmbed)
            {
                this.embed = pEmbed;
                return this;
            }

            public EmbeddedPreview build()
            {
                // Passes the builder itself, so the values read are the ones set at the moment
                // build is called.
                return new EmbeddedPreview(this);
            }
        }
    }
}
