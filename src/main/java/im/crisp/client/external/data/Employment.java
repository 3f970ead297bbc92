/*
 * Job title and role, carried as a nested object inside Company and serialized by Gson under the
 * keys title and role.
 */
package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Employment information.
 */
public final class Employment {
    /**
     * The employment title.
     */
    @SerializedName("title")
    public String title;

    /**
     * The employment role.
     */
    @SerializedName("role")
    public String role;

    public Employment(
            @Nullable String pTitle,
            @Nullable String pRole) {
        this.title = pTitle;
        this.role = pRole;
    }
}
