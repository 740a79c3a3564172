/*
 * Declares a Retrofit GET call for the user profile, authorized by a caller-supplied header value;
 * the JSON body maps onto nested kept classes holding one integer id.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep
import retrofit2.Response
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
        val INSTANCE = ResponseParserAlt
    }
}
