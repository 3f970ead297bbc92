/*
 * Outgoing "session:set_phone" event carrying the phone string under "phone", sent as given with
 * no format check here.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class PhoneIdentity extends SocketEvent {

    public static final String EVENT = "session:set_phone";

    @SerializedName(value = "phone")
    private final @NonNull String phone;

    public PhoneIdentity(@NonNull String phone) {
        this.eventName = EVENT;
        this.phone = phone;
    }
}
