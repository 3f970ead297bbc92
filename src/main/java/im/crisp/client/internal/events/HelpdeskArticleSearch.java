/*
 * Builds the socket event that asks for helpdesk articles matching a search text. The public
 * constructor first chains to the private one to set the event name. It then records the current
 * time and wraps the query, together with a locale, in the nested object written under "search".
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.support.ClientUtils;

import java.util.Date;
import java.util.List;

public final class HelpdeskArticleSearch extends SocketEvent {

    public static final String EVENT = "helpdesk:article:search";

    private static final class SearchQuery {
        @SerializedName(value = "query")
        private final String query;
        @SerializedName(value = "locale")
        private final String locale;

        private SearchQuery(@Nullable String query) {
            this.query = query;
            // First preferred language, if any
            List<String> languages = ClientUtils.getLanguages();
            // An empty language list leaves locale null instead of calling get(0), which would
            // throw.
            this.locale = languages.isEmpty() ? null : languages.get(0);
        }
    }

    @SerializedName(value = "from")
    private final String from = "visitor";

    /**
     * Holds the creation time, which is written under the key "id".
     */
    @SerializedName(value = "id")
    private Date date;

    @SerializedName(value = "search")
    private SearchQuery search;

    private HelpdeskArticleSearch() {
        this.eventName = EVENT;
    }

    public HelpdeskArticleSearch(@NonNull String query) {
        this();
        this.date = new Date();
        this.search = new SearchQuery(query);
    }
}
