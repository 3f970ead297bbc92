/*
 * Outgoing "session:set_nickname" event carrying the nickname string under "nickname", fixed at
 * construction and sent as given.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class NicknameUpdate extends SocketEvent {

    public static final String EVENT = "session:set_nickname";

    @SerializedName(value = "nickname")
    private final @NonNull String nickname;

    public NicknameUpdate(@NonNull String nickname) {
        this.eventName = EVENT;
        this.nickname = nickname;
    }
}
