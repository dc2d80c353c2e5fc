/*
 * Declares the calls made against the stored client endpoint. It has the same three registration
 * calls as ApiServiceSetup, plus video, image and audio playlists in internal and external
 * variants, and the active live stream.
 */
package com.eb.appvideotv.data.network

import com.eb.appvideotv.data.model.DeviceConfig
import com.eb.appvideotv.data.model.DeviceRegisterRequest
import com.eb.appvideotv.data.model.DeviceRegistrationResponse
import com.eb.appvideotv.data.model.LiveStream
import com.eb.appvideotv.data.model.PlaylistAudioCampaign
import com.eb.appvideotv.data.model.PlaylistCampaign
import com.eb.appvideotv.data.model.PlaylistImageCampaign
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiServiceCustomSetup {

    /**
     * Paths have no leading slash, so they resolve under the base URL's "/api/" segment. For
     * example, checkRegistration("X") requests "{base}/api/AppIntegration/check-by-code?code=X".
     */
    @GET("AppIntegration/check-by-code")
    suspend fun checkRegistration(@Query("code") code: String): Response<DeviceRegistrationResponse>

    @POST("AppIntegration/register-by-code")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): Response<DeviceRegistrationResponse>

    /**
     * The deviceId is inserted into the path, so getDeviceConfig("abc") requests
     * "{base}/api/AppIntegration/get-config/abc".
     */
    @GET("AppIntegration/get-config/{deviceId}")
    suspend fun getDeviceConfig(@Path("deviceId") deviceId: String): Response<DeviceConfig>

    /**
     * These calls return a Response rather than throwing on a non-2xx status, so callers must
     * check isSuccessful before reading the body.
     */
    @GET("campaigns/playlist")
    suspend fun getVideoPlaylist(): Response<List<PlaylistCampaign>>

    @GET("campaigns/playlistimage")
    suspend fun getImagePlaylist(): Response<List<PlaylistImageCampaign>>

    @GET("campaigns/playlistaudio")
    suspend fun getAudioPlaylist(): Response<List<PlaylistAudioCampaign>>

    @GET("campaigns/playlistexternal")
    suspend fun getVideoExternalPlaylist(): Response<List<PlaylistCampaign>>

    @GET("campaigns/playlistimageexternal")
    suspend fun getImageExternalPlaylist(): Response<List<PlaylistImageCampaign>>

    @GET("campaigns/playlistaudioexternal")
    suspend fun getAudioExternalPlaylist(): Response<List<PlaylistAudioCampaign>>

    @GET("livestream/active")
    suspend fun getActiveLive(): Response<LiveStream>
}
