/*
 * A gateway's time-sync request: the gateway id and the hex of the flex frame it sends, as the
 * JSON body, with the headers it goes out with.
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep
import com.google.gson.JsonObject

@Keep
class GatewayTimeSyncRequest(
    private val headers: Map<String, String>,
    val gatewayId: String,
    val message: String,
) {
    private fun body(): JsonObject =
        JsonObject().apply {
            addProperty("gatewayId", gatewayId)
            addProperty("message", message)
        }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
