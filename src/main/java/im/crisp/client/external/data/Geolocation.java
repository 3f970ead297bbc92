/*
 * City and country, carried as a nested object inside Company and serialized by Gson under the
 * keys city and country.
 */
package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Geolocation object.
 */
public final class Geolocation {
    /**
     * The geolocation city.
     */
    @SerializedName("city")
    public String city;

    /**
     * The geolocation country.
     */
    @SerializedName("country")
    public String country;

    public Geolocation(
            @Nullable String pCity,
            @Nullable String pCountry) {
        this.city = pCity;
        this.country = pCountry;
    }
}
