/*
 * Builds the socket event that requests helpdesk article suggestions for a partial text. The
 * public constructor chains to the private one for the event name and records the current time. It
 * then nests the text and a locale under "suggest", and the sender is fixed to "visitor".
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.support.ClientUtils;

import java.util.Date;
import java.util.List;

public final class HelpdeskArticleSuggest extends SocketEvent {

    public static final String EVENT = "helpdesk:article:suggest";

    private static final class SuggestQuery {
        @SerializedName(value = "part")
        private final String part;
        @SerializedName(value = "locale")
        private final String locale;

        private SuggestQuery(@Nullable String part) {
            this.part = part;
            // First preferred language, if any
            List<String> languages = ClientUtils.getLanguages();
            // With no preferred languages the locale is null rather than an out-of-range get(0).
            this.locale = languages.isEmpty() ? null : languages.get(0);
        }
    }

    @SerializedName(value = "from")
    private final String from = "visitor";

    /**
     * Holds the creation time, serialized under the key "id".
     */
    @SerializedName(value = "id")
    private Date date;

    @SerializedName(value = "suggest")
    private SuggestQuery suggest;

    private HelpdeskArticleSuggest() {
        this.eventName = EVENT;
    }

    public HelpdeskArticleSuggest(@NonNull String part) {
        this();
        this.date = new Date();
        this.suggest = new SuggestQuery(part);
    }
}
