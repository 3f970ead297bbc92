/*
 * Incoming event that Gson fills from the server's "media:animation:listed" payload. It holds an
 * id, the list request that produced it (query text and page) and the animations found. The
 * getters turn missing parts into an empty list or null, so callers need no null checks on the
 * event itself.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Result of an animation (GIF) search: the query that was sent and the matching animations.
 */
public final class MediaAnimationListedEvent extends BaseEvent {

    // List query

    private static final class AnimationListQuery {

        /**
         * Request parameters as the payload returns them; only query is read back, through
         * getQuery.
         */
        @SerializedName("query")
        private String query;

        @SerializedName("page")
        private int page;

    }

    // Result animation

    public static final class Animation {

        /**
         * Filled from each result object and returned as parsed by the getters; a missing width or
         * height reads as 0, the primitive default.
         */
        @SerializedName("url")
        private String url;

        @SerializedName("type")
        private String type;

        @SerializedName("width")
        private int width;

        @SerializedName("height")
        private int height;

        // Getters

        /**
         * What an animation message carries as its URL.
         */
        @NonNull
        public String getUrl() {
            return this.url;
        }

        /**
         * What an animation message carries as its MIME type, e.g. "image/gif".
         */
        @NonNull
        public String getType() {
            return this.type;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

    }

    // Event

    public static final String EVENT_NAME = "media:animation:listed";

    /**
     * Parsed into a Date; no getter here exposes it.
     */
    @SerializedName("id")
    private Date id;

    @SerializedName("list")
    private AnimationListQuery list;

    @SerializedName("results")
    @Nullable
    private List<Animation> results;

    // Constructor

    private MediaAnimationListedEvent() {
        // Gson builds instances through this constructor, so the name is always set.
        this.eventName = MediaAnimationListedEvent.EVENT_NAME;
    }

    // Methods: Getters

    @NonNull
    public List<Animation> getResults() {
        // A payload without "results" yields an empty immutable list rather than null, so callers
        // can iterate directly.
        return this.results != null ? this.results : Collections.<Animation>emptyList();
    }

    /**
     * The query these results answer; null for the default list (an empty query).
     */
    @Nullable
    public String getQuery() {
        // Also null when the payload has no "list" object at all, not only when its query is
        // absent.
        return this.list != null ? this.list.query : null;
    }

}
