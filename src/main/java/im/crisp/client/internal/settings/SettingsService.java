/*
 * Retrofit interface for two GET calls on one website. The prelude comes first, and its timestamp
 * is then passed as t to the settings call; both paths are appended to the base URL.
 */
package im.crisp.client.internal.settings;

import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Settings HTTP API, relative to SettingsLoader's base URL (which ends with a slash).
 */
interface SettingsService {

    @GET("{website_id}/prelude")
    Call<PreludeResponse> getPrelude(@Path("website_id") String websiteId, @Query("t") String timestamp);

    /**
     * The trailing slash in the path is part of the request URL.
     */
    @GET("{website_id}/")
    Call<SettingsEvent> getSettings(@Path("website_id") String websiteId, @Query("t") long timestamp);
}
