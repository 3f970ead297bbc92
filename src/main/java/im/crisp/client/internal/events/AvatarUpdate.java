/*
 * Outgoing "session:set_avatar" event whose only payload is the avatar URL under the key "avatar",
 * which Gson writes as the URL's string form.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

import java.net.URL;

/**
 * Sends the user's avatar URL.
 */
public final class AvatarUpdate extends SocketEvent {

    public static final String EVENT = "session:set_avatar";

    @SerializedName(value = "avatar")
    private final @NonNull URL avatar;

    public AvatarUpdate(@NonNull URL avatar) {
        this.eventName = EVENT;
        this.avatar = avatar;
    }
}
