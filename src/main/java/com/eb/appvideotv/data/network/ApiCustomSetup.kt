/*
 * Builds a Retrofit service whose base URL is read from the client endpoint stored in preferences
 * at call time. Each call to createApiService creates a new Retrofit instance, but all of them
 * share the one OkHttpClient held here.
 */
package com.eb.appvideotv.data.network

import android.content.Context
import com.eb.appvideotv.util.PreferencesHelper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiCustomSetup {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE // Puedes usar BASIC/HEADERS/BODY según lo que necesites
    }

    /**
     * One client is shared by every service createApiService returns, so they all share its
     * connection pool and interceptor.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    fun createApiService(context: Context): ApiServiceCustomSetup {
        val storedIp = PreferencesHelper.getClientEndpoint(context)
        var baseUrl = "https://setup.example"

        // Falls back to the default server when no client endpoint is stored
        baseUrl = "${storedIp ?: baseUrl}/api/"

        if (!baseUrl.endsWith("/")) baseUrl += "/"

        // Retrofit rejects a base URL that does not end in "/".
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiServiceCustomSetup::class.java)
    }
}
