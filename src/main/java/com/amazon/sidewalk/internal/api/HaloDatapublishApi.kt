/*
 * Declares the POST calls to the service: syncing auth materials, fetching gateway and end-node
 * time, sending uplinks, managing packet-log sessions keyed by a path txId, and starting
 * diagnostic flows. Each call takes a caller-built header map and returns a raw Retrofit Response,
 * so the caller must unwrap it through HaloApiClient's extractBody or handleErrorResponse.
 */
package com.amazon.sidewalk.internal.api

import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsResponse
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj
import com.amazon.sidewalk.internal.api.coverage.CoverageResultObj
import com.amazon.sidewalk.internal.api.coverage.CoverageSessionObj
import com.amazon.sidewalk.internal.api.register.RegisterResponse
import com.amazon.sidewalk.internal.api.timesync.CloudTimeSyncResponse
import com.amazon.sidewalk.internal.api.uplink.UplinkResponse
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

internal interface HaloDatapublishApi {

    @POST("/api/v1/halo/datapublish/mobile/sync")
    suspend fun syncAuthMaterials(
        @HeaderMap headers: Map<String, String>,
        @Body requestBody: JsonObject,
    ): Response<AuthMaterialsResponse>

    @POST("/api/v1/halo/datapublish/mobile/gateway/get-time")
    suspend fun getGatewayTime(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject,
    ): Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/get-time")
    suspend fun getEndNodeTime(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject,
    ): Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/uplink")
    suspend fun sendUplink(
        @HeaderMap headers: Map<String, String>,
        @Body data: JsonObject,
    ): Response<UplinkResponse>

    /**
     * txId is substituted into the path segment; the CoverageSessionObj returned here is the same
     * type stopPktLogs takes as its body.
     */
    @POST("/api/v1/halo/sniffer/device/{txId}/start-pktlogs")
    suspend fun startPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
    ): Response<CoverageSessionObj>

    /**
     * A Response<Void> success carries no body, so these calls need handleErrorResponse;
     * extractBody would throw InvalidServerResponseError on the null body.
     */
    @POST("/api/v1/halo/sniffer/device/{txId}/stop-pktlogs")
    suspend fun stopPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body session: CoverageSessionObj,
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/pktlog")
    suspend fun uploadPktLog(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body log: CoverageLogObj,
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/results")
    suspend fun uploadResults(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body coverageResult: CoverageResultObj,
    ): Response<Void>

    /**
     * Both diagnostic calls return RegisterResponse and use a path prefix distinct from the
     * datapublish calls, on the same base URL.
     */
    @POST("/public/v1/diagnostic/StartDiagnosticFlow")
    suspend fun startDiagnosticFlow(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject,
    ): Response<RegisterResponse>

    @POST("/public/v1/diagnostic/DiagnosticDetailsFromDevice")
    suspend fun diagnosticDetailsFromDevice(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject,
    ): Response<RegisterResponse>

    companion object {
        // @JvmField exposes INSTANCE to Java as a static field pointing at HaloApiClient, which
        // builds implementations via createApi.
        @JvmField
        val INSTANCE = HaloApiClient
    }
}
