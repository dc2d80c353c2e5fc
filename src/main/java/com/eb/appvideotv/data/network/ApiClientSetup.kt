package com.eb.appvideotv.data.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClientSetup {

    /**
     * The setup host; the JVM system property signage.setup.url points it at another server.
     */
    val SETUP_HOST: String = System.getProperty("signage.setup.url") ?: "https://setup.example"

    private val BASE_URL = "$SETUP_HOST/api/"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE // Puedes usar BASIC/HEADERS/BODY según lo que necesites
    }

    /**
     * The interceptor is added but logs nothing at level NONE; raise the level here to trace setup
     * calls.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    /**
     * Built on first access. BASE_URL must keep its trailing "/" so Retrofit resolves the relative
     * endpoint paths beneath "/api/".
     */
    val apiService: ApiServiceSetup by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiServiceSetup::class.java)
    }
}
