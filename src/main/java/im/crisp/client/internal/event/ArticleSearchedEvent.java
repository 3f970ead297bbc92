/*
 * Holds a helpdesk article search result event decoded from JSON through @SerializedName keys: the
 * query that was searched and the articles it matched. The only constructor is private and sets
 * eventName, so instances come from reflective deserialization rather than from callers. Nested
 * Article is Parcelable, so a single result can be passed through an Android Parcel; its Parcel
 * constructor and writeToParcel must handle the fields in the same order.
 */
package im.crisp.client.internal.event;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.util.Date;
import java.util.List;

public final class ArticleSearchedEvent extends BaseEvent {

    // Search query

    private static final class SearchQuery {

        /**
         * Filled from the event's "search" object; of these three fields, only query is read, by
         * getQuery.
         */
        @SerializedName("limit")
        private int limit;

        @SerializedName("locale")
        private String locale;

        @SerializedName("query")
        private String query;

    }

    // Result article

    public static final class Article implements Parcelable {

        /**
         * Android calls this to rebuild Articles from a Parcel, which delegates to the private
         * Parcel constructor.
         */
        public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
            public Article createFromParcel(Parcel parcel) {
                return new Article(parcel);
            }

            public Article[] newArray(int size) {
                return new Article[size];
            }
        };

        @SerializedName("category")
        @Nullable
        private String category;

        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        @SerializedName("locale")
        @NonNull
        private String locale;

        @SerializedName("slug")
        @NonNull
        private String slug;

        @SerializedName("title")
        @Nullable
        private String title;

        /**
         * Leaves excerpt null; only deserialization or a Parcel fills it.
         */
        public Article(@NonNull String slug, @NonNull String locale, @Nullable String title, @Nullable String category) {
            this.slug = slug;
            this.locale = locale;
            this.title = title;
            this.category = category;
        }

        /**
         * Reads in the exact order writeToParcel writes: category, excerpt, locale, slug, title.
         * Changing one order without the other would shift every later value into the wrong field.
         */
        private Article(Parcel in) {
            this.category = in.readString();
            this.excerpt = in.readString();

            String locale = in.readString();
            // A null locale falls back to "en" and a null slug to an empty string, so the @NonNull
            // getters hold after unparceling.
            this.locale = locale != null ? locale : "en";

            String slug = in.readString();
            this.slug = slug != null ? slug : "";

            this.title = in.readString();
        }

        // Getters

        @NonNull
        public String getSlug() {
            return this.slug;
        }

        @NonNull
        public String getLocale() {
            return this.locale;
        }

        @Nullable
        public String getCategory() {
            return this.category;
        }

        @Nullable
        public String getTitle() {
            return this.title;
        }

        @Nullable
        public String getExcerpt() {
            return this.excerpt;
        }

        // Methods: Parcelable

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.category);
            dest.writeString(this.excerpt);
            dest.writeString(this.locale);
            dest.writeString(this.slug);
            dest.writeString(this.title);
        }

    }

    // Event

    public static final String EVENT_NAME = "helpdesk:article:searched";

    @SerializedName("id")
    private Date id;

    @SerializedName("search")
    private SearchQuery search;

    @SerializedName("results")
    private List<Article> results;

    // Constructor

    private ArticleSearchedEvent() {
        // eventName is inherited from BaseEvent and set here because deserialization goes through
        // this constructor.
        this.eventName = ArticleSearchedEvent.EVENT_NAME;
    }

    // Methods: Getters

    @NonNull
    public List<Article> getResults() {
        // Returns the deserialized list itself, not a copy, so changes made by a caller show up in
        // this event.
        return this.results;
    }

    @NonNull
    public String getQuery() {
        // Throws NullPointerException if the payload had no "search" object, because search is
        // dereferenced directly.
        return this.search.query;
    }

}
