/*
 * Outgoing "session:set_company" event that sends the given Company object under the key
 * "company", its fields serialized as Gson maps them.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.base.SocketEvent;

public final class CompanyUpdate extends SocketEvent {

    public static final String EVENT = "session:set_company";

    @SerializedName(value = "company")
    private final @NonNull Company company;

    public CompanyUpdate(@NonNull Company company) {
        this.eventName = EVENT;
        this.company = company;
    }
}
