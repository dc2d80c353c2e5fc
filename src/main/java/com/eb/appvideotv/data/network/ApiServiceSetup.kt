/*
 * Declares the device registration and config calls, which go to the setup host through
 * ApiClientSetup.apiService, where the base URL is SETUP_HOST followed by "/api/".
 */
package com.eb.appvideotv.data.network

import com.eb.appvideotv.data.model.DeviceConfig
import com.eb.appvideotv.data.model.DeviceRegisterRequest
import com.eb.appvideotv.data.model.DeviceRegistrationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiServiceSetup {

    @GET("AppIntegration/check-by-code")
    suspend fun checkRegistration(@Query("code") code: String): Response<DeviceRegistrationResponse>

    /**
     * The request object is serialized to the JSON body by the Gson converter registered in
     * ApiClientSetup.
     */
    @POST("AppIntegration/register-by-code")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): Response<DeviceRegistrationResponse>

    @GET("AppIntegration/get-config/{deviceId}")
    suspend fun getDeviceConfig(@Path("deviceId") deviceId: String): Response<DeviceConfig>
}
