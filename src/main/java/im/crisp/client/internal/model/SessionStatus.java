/*
 * Gson maps the strings pending, unresolved and resolved to these constants; any other string
 * reads as null.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * The conversation's status on the team's side ("status" of 'session:joined').
 */
public enum SessionStatus {
    @SerializedName("pending")
    PENDING,
    @SerializedName("unresolved")
    UNRESOLVED,
    @SerializedName("resolved")
    RESOLVED
}
