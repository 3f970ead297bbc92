/*
 * Outgoing "session:set_email" event that sends the user's email together with an optional
 * signature, both fixed at construction.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;

public final class EmailIdentity extends SocketEvent {

    public static final String EVENT = "session:set_email";

    @SerializedName(value = "email")
    private final @NonNull String email;

    /**
     * The email signature given to Crisp.setUserEmail; null (left out of the payload) when none.
     */
    @SerializedName(value = "signature")
    private final @Nullable String signature;

    /**
     * The email is stored as given; nothing here checks its format or that it is non-empty.
     */
    public EmailIdentity(@NonNull String email, @Nullable String signature) {
        this.eventName = EVENT;
        this.email = email;
        this.signature = signature;
    }
}
