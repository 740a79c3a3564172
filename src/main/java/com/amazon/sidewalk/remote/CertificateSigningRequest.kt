/*
 * Builds the JSON body of a certificate signing request. The endpoint id goes in as a plain string
 * property. The device and server detail objects are serialized by one shared Gson instance and
 * attached as nested JSON objects. Each getBody call builds a new JsonObject.
 */
package com.amazon.sidewalk.remote

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Request whose body carries the endpoint id together with the device and server details as JSON.
 *
 * @param endpointId The device identifier.
 * @param deviceDetails The device-level details included in the request.
 * @param serverDetails The server-level details included in the request.
 */
@Keep
class CertificateSigningRequest(
    private val endpointId: String,
    private val deviceDetails: DeviceDetails,
    private val serverDetails: ServerDetails
) {
    /**
     * Gson writes each field under its own name, except transactionId, which is written as
     * transactionID.
     */
    @Keep
    class DeviceDetails(
        val ed25519Puk: String,
        val p256r1Puk: String,
        val signature: String,
        @SerializedName("transactionID")
        val transactionId: String
    )

    /**
     * Every field is written under its own name, and signatureIssueTime becomes a JSON number.
     */
    @Keep
    class ServerDetails(
        val apid: String,
        val deviceType: String,
        val serialNumber: String,
        val deviceKey: String,
        val signatureIssueTime: Long,
        val signature: String
    )

    /**
     * Return the json representation of the request body.
     */
    fun getBody(): JsonObject {
        return JsonObject().apply {
            addProperty("endpointId", endpointId)
            add("deviceDetails", gson.toJsonTree(deviceDetails).asJsonObject)
            add("serverDetails", gson.toJsonTree(serverDetails).asJsonObject)
        }
    }

    companion object {
        private val gson: Gson = Gson()
    }
}
