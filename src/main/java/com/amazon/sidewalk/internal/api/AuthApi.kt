/*
 * Declares two GET calls sending an access token as the Authorization header, for token info and
 * for the user profile; INSTANCE exposes ResponseParser, whose parseResponse unwraps their raw
 * Responses.
 */
package com.amazon.sidewalk.internal.api

import com.amazon.sidewalk.internal.api.token.ProfileResponse
import com.amazon.sidewalk.internal.api.token.TokenInfoResponse
import retrofit2.Response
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
    }
}
