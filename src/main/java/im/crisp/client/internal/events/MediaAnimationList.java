/*
 * Builds the socket event that lists media animations for a search query. It is sent as a visitor,
 * with the creation time under "id" and the query nested under "list".
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

import java.util.Date;

public final class MediaAnimationList extends SocketEvent {

    public static final String EVENT = "media:animation:list";

    private static final class AnimationListQuery {
        @SerializedName(value = "query")
        private final String query;
        @SerializedName(value = "page")
        private final int page = 1;

        private AnimationListQuery(@Nullable String query) {
            this.query = query;
        }
    }

    @SerializedName(value = "from")
    private final String from = "visitor";

    @SerializedName(value = "id")
    private Date date;

    @SerializedName(value = "list")
    private AnimationListQuery list;

    private MediaAnimationList() {
        this.eventName = EVENT;
    }

    public MediaAnimationList(@NonNull String query) {
        this();
        this.date = new Date();
        // An empty query is sent as null: "" becomes null while "cat" stays "cat".
        this.list = new AnimationListQuery(query.length() > 0 ? query : null);
    }
}
