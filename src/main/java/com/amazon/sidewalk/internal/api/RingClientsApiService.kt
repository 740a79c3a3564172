/*
 * Declares a Retrofit GET call for the user profile, authorized by a caller-supplied header value;
 * the JSON body maps onto nested kept classes holding one integer id. create() builds the client.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

interface RingClientsApiService {

    @GET("/clients_api/profile")
    suspend fun fetchProfile(
        @Header("Authorization") authorizationHeaderValue: String
    ): Response<ProfileResponse>

    @Keep
    class ProfileResponse(
        val profile: Profile,
    ) {

        @Keep
        class Profile(
            val id: Int,
        )
    }

    companion object {
        @JvmField
        val INSTANCE = RingClientsResponseParser

        /**
         * Built as SidewalkClient builds its AuthApi: modern TLS only and the parser's lenient
         * Gson.
         */
        fun create(): RingClientsApiService =
            Retrofit.Builder()
                .baseUrl(RequestUtils.baseUrl("https://clients-api.example/"))
                .client(OkHttpClient.Builder().connectionSpecs(listOf(ConnectionSpec.MODERN_TLS)).build())
                .addConverterFactory(GsonConverterFactory.create(INSTANCE.gson))
                .build()
                .create(RingClientsApiService::class.java)
    }
}
