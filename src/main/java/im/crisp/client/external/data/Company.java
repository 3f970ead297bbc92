/*
 * User company details mapped by Gson to the JSON keys name, url, description, employment and
 * geolocation. Employment and Geolocation nest as sub-objects.
 */
package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Company information of user.
 */
public final class Company {
    /**
     * The company name.
     */
    @SerializedName("name")
    public String name;

    /**
     * The company URL.
     */
    @SerializedName("url")
    public URL url;

    /**
     * The company short description.
     */
    @SerializedName("description")
    public String description;

    /**
     * The company employment.
     */
    @SerializedName("employment")
    public Employment employment;

    /**
     * The company geolocation.
     */
    @SerializedName("geolocation")
    public Geolocation geolocation;

    /**
     * Stores each argument as given. Any of them may be null, and the public fields can be
     * reassigned afterwards.
     */
    public Company(
            @Nullable String pName,
            @Nullable URL pUrl,
            @Nullable String pDescription,
            @Nullable Employment pEmployment,
            @Nullable Geolocation pGeolocation) {
        this.name = pName;
        this.url = pUrl;
        this.description = pDescription;
        this.employment = pEmployment;
        this.geolocation = pGeolocation;
    }
}
