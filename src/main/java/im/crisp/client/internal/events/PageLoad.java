/*
 * Outgoing "session:page:load" event with a page number and a URL, serialized as "page" and "url",
 * both stored exactly as passed to the constructor.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class PageLoad extends SocketEvent {

    public static final String EVENT = "session:page:load";

    @SerializedName(value = "page")
    private final int page;

    @SerializedName(value = "url")
    private final @NonNull String url;

    public PageLoad(int page, @NonNull String url) {
        this.eventName = EVENT;
        this.page = page;
        this.url = url;
    }
}
