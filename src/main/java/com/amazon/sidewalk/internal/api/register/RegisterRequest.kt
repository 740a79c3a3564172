/*
 * A request to the registration service about one device: its id, and what the step adds (the
 * accept mode of a challenge request; the commands relayed to the device and its reply to each,
 * as hex, in a challenge response or a registration step; a registration step's operation mode,
 * data format, id type, the device's replies to the first step, the phone's secure-connect data
 * and the SMSN asked for). Absent values are left out of the JSON body. Destructures into the
 * headers and the body.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep
import app.util.GsonHolder
import com.google.gson.JsonObject

@Keep
internal class RegisterRequest(
    private val headers: Map<String, String>,
    val deviceId: String,
    val acceptMode: String? = null,
    val challengeResponse: Map<String, String>? = null,
    val operation: DeviceOperation? = null,
    val dataFormat: DataFormat? = null,
    val idType: String? = null,
    val deviceResponses: List<String>? = null,
    val mobileData: MobileData? = null,
    val smsn: String? = null,
) {
    private fun body(): JsonObject =
        JsonObject().apply {
            addProperty("deviceId", deviceId)
            acceptMode?.let { addProperty("acceptMode", it) }
            challengeResponse?.let { add("challengeResponse", GsonHolder.gson.toJsonTree(it)) }
            operation?.let { addProperty("operation", it.mode) }
            dataFormat?.let { add("dataFormat", GsonHolder.gson.toJsonTree(it)) }
            idType?.let { addProperty("idType", it) }
            deviceResponses?.let { add("deviceResponses", GsonHolder.gson.toJsonTree(it)) }
            mobileData?.let { add("mobileData", GsonHolder.gson.toJsonTree(it)) }
            smsn?.let { addProperty("smsn", it) }
        }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
