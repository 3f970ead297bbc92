/*
 * Holds a helpdesk article suggestion event decoded from JSON: the partial text sent for
 * suggestion and the suggested strings that came back. Like the search event, it is built only
 * through its private constructor, which sets eventName.
 */
package im.crisp.client.internal.event;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.util.Date;
import java.util.List;

public final class ArticleSuggestedEvent extends BaseEvent {

    // Suggestion query

    private static final class Suggest {

        /**
         * Filled from the "suggest" object; none of these fields is read by this class.
         */
        @SerializedName("limit")
        private int limit;

        @SerializedName("locale")
        private String locale;

        @SerializedName("part")
        private String part;

    }

    // Event

    public static final String EVENT_NAME = "helpdesk:article:suggested";

    @SerializedName("id")
    private Date id;

    @SerializedName("suggest")
    private Suggest suggest;

    @SerializedName("results")
    @Nullable
    private List<String> results;

    // Constructor

    private ArticleSuggestedEvent() {
        this.eventName = ArticleSuggestedEvent.EVENT_NAME;
    }

    // Methods: Getters

    @Nullable
    public List<String> getResults() {
        return this.results;
    }

    @Nullable
    public String getFirstResult() {
        // Gives null for both a missing and an empty list, otherwise the first entry; for results
        // ["a", "b"] it returns "a".
        return this.results == null || this.results.isEmpty() ? null : this.results.get(0);
    }

}
