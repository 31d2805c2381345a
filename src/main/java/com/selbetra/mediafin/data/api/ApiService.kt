/*
 * Declares the Retrofit endpoints. Each method returns an unexecuted Call that the caller must
 * execute or enqueue, and each nullable argument fills the matching placeholder in its
 * ApiConstants path.
 */
package com.selbetra.mediafin.data.api

import com.selbetra.mediafin.data.model.AuthTokenResponse
import com.selbetra.mediafin.data.model.Clip
import com.selbetra.mediafin.data.model.ClipsResponse
import com.selbetra.mediafin.data.model.PlaylistsResponse
import com.selbetra.mediafin.data.model.RecentNewsResponse
import com.selbetra.mediafin.data.model.SubscriptionsResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * getClip and getMorningPodcast each return a single Clip, while the list endpoints wrap their
     * results in response objects.
     */
    @GET(ApiConstants.CLIP_URL)
    fun getClip(@Path("id") mediaId: String?): Call<Clip>

    /**
     * The path already carries its query string, so only the agency segment is substituted and
     * clips come back ten at a time.
     */
    @GET(ApiConstants.CLIPS_URL)
    fun getRecentClips(@Path("agency") agencyUrn: String?): Call<ClipsResponse>

    @GET(ApiConstants.PLAYLIST_URL)
    fun getPlaylist(@Path("id") mediaId: String?): Call<ClipsResponse>

    @GET(ApiConstants.PLAYLISTS_URL)
    fun getPlaylists(@Path("agency") agencyUrn: String?): Call<PlaylistsResponse>

    @GET(ApiConstants.MORNING_PODCAST_URL)
    fun getMorningPodcast(@Path("agency") agencyUrn: String?): Call<Clip>

    @GET(ApiConstants.HOME_FEED_URL)
    fun getHomeNewsFeed(@Path("agency") agencyUrn: String?): Call<RecentNewsResponse>

    /**
     * Requests a client token, with the four values appended to this POST as URL query parameters.
     */
    @POST(ApiConstants.AUTH_URL)
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    fun clientToken(
        @Query("client_id") clientId: String?,
        @Query("client_secret") clientSecret: String?,
        @Query("grant_type") grantType: String?,
        @Query("audience") audience: String?
    ): Call<AuthTokenResponse>

    /**
     * Takes no parameters, and the query in SUBSCRIPTION_URL excludes inactive subscriptions.
     */
    @GET(ApiConstants.SUBSCRIPTION_URL)
    @Headers("Content-Type: application/json")
    fun getSubscription() : Call<SubscriptionsResponse>
}
