/*
 * Declares the registration API as Retrofit suspend endpoints, each a POST whose JSON body and
 * header map the caller builds per call. Results come back wrapped in Response, so an HTTP error
 * status is returned rather than thrown and must be checked, as SidewalkApiClient.handleResponse
 * does. Most endpoints decode into RegisterResponse, and remote-device authentication decodes into
 * AuthenticatingResponse.
 */
package com.amazon.sidewalk.internal.api

import com.amazon.sidewalk.internal.api.register.RegisterResponse
import com.amazon.sidewalk.internal.api.remote.AuthenticatingResponse
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

internal interface RegistrationService {
    /**
     * Paths in this group are relative and end with a slash. Retrofit sends them verbatim, so the
     * trailing slash is part of the request URL.
     */
    @POST("public/v1/GetBleCapability/")
    suspend fun getBleCapability(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/StartBleRegistration/")
    suspend fun startBleRegistration(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    /**
     * ChannelSetup and ApplicationSetup expose parallel key-exchange, handshake and register
     * endpoints that differ only in path prefix, so picking the wrong method targets the other
     * setup.
     */
    @POST("public/v1/ChannelSetup/PerformKeyExchange/")
    suspend fun channelPerformKeyExchange(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ChannelSetup/PerformHandshake/")
    suspend fun channelPerformHandshake(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/HaloCredentials/")
    suspend fun haloCredentials(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/RegisterEdge/")
    suspend fun registerEdge(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/PerformKeyExchange/")
    suspend fun applicationPerformKeyExchange(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/PerformHandshake/")
    suspend fun applicationPerformHandshake(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/RegisterEdge/")
    suspend fun applicationRegisterEdge(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    /**
     * Unlike the group above, this path has no trailing slash, and its response decodes into a
     * different type.
     */
    @POST("public/v1/remoteProvisioning/AuthenticateRemoteDevice")
    suspend fun authenticateRemoteDevice(
        @HeaderMap authHeaders: Map<String, String>,
        @Body payload: JsonObject
    ): Response<AuthenticatingResponse>

    /**
     * Leading-slash paths resolve from the host root rather than the base URL's path. Path
     * matching is case-sensitive, so "Halo" here and "halo" below are different segments and must
     * stay as written.
     */
    @POST("/public/v1/Halo/UnregisterEdgeDeviceV2")
    suspend fun unregisterEdgeDevice(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("/public/v1/halo/ChallengeRequest")
    suspend fun challengeRequest(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>

    @POST("/public/v1/halo/ChallengeResponse")
    suspend fun challengeResponse(
        @HeaderMap authHeaders: Map<String, String>,
        @Body request: JsonObject
    ): Response<RegisterResponse>
}
