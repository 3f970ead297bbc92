/*
 * Builds the socket event that joins a chat session. The constructor fills locales, timezone
 * offset and user agent from ClientUtils at the moment of the call. Expire, capabilities, storage
 * and sync hold the same fixed values for every join.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.support.ClientUtils;

import java.util.Collections;
import java.util.List;

public final class SessionJoin extends SocketEvent {

    public static final String EVENT = "session:join";

    @SerializedName(value = "session_id")
    private final String sessionId;

    /**
     * The token ID the app set for its user (Crisp.configure, Crisp.setTokenID); left out when
     * none is stored.
     */
    @SerializedName(value = "token_id")
    private final String tokenId;

    /**
     * 5 * 60 * 1000 evaluates to 300000.
     */
    @SerializedName(value = "expire")
    private final int expire = 5 * 60 * 1000;

    @SerializedName(value = "locales")
    private final List<String> locales;

    /**
     * An empty capability list is sent on every join.
     */
    @SerializedName(value = "capabilities")
    private final List<String> capabilities = Collections.emptyList();

    @SerializedName(value = "storage")
    private final boolean storage = true;

    @SerializedName(value = "sync")
    private final boolean sync = true;

    @SerializedName(value = "timezone")
    private final int timezone;

    @SerializedName(value = "useragent")
    private final String useragent;

    public SessionJoin(String sessionId, String tokenId) {
        this.locales = ClientUtils.getLanguages();
        this.timezone = ClientUtils.getTimezoneOffsetMinutes();
        this.useragent = ClientUtils.getUserAgent();
        this.eventName = EVENT;
        this.sessionId = sessionId;
        this.tokenId = tokenId;
    }
}
