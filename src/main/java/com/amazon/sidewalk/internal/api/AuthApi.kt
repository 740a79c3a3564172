/*
 * Declares two GET calls sending an access token as the Authorization header, for token info and
 * for the user profile; INSTANCE exposes ResponseParser, whose parseResponse unwraps their raw
 * Responses, and create() builds the client (SidewalkClient's and the gateway's).
 */
package com.amazon.sidewalk.internal.api

import com.amazon.sidewalk.internal.api.token.ProfileResponse
import com.amazon.sidewalk.internal.api.token.TokenInfoResponse
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

interface AuthApi {

    @GET("/auth/o2/tokeninfo")
    suspend fun getTokenInfo(
        @Header("Authorization") accessToken: String,
    ): Response<TokenInfoResponse>

    @GET("/user/profile")
    suspend fun fetchProfile(
        @Header("Authorization") accessToken: String,
    ): Response<ProfileResponse>

    companion object {
        @JvmField
        val INSTANCE = ResponseParser

        fun create(): AuthApi {
            // Listing only MODERN_TLS, without CLEARTEXT, means OkHttp refuses plain-HTTP connections
            // and TLS setups outside that spec for this client.
            val client = OkHttpClient.Builder()
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                .build()
            // Retrofit generates the AuthApi implementation against the base URL, and responses are
            // converted with the Gson instance taken from ResponseParser.
            return Retrofit.Builder()
                .baseUrl(RequestUtils.baseUrl("https://api.amazon.com/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(ResponseParser.gson))
                .build()
                .create(AuthApi::class.java)
        }
    }
}
