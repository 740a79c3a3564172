/*
 * Builds an uplink request whose headers pass through unchanged and whose body wraps the encoded
 * JSON of the Diplomat with two boolean flags, destructured as (headers, body).
 */
package com.amazon.sidewalk.internal.api.uplink

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject
import crypto.util.Base64Utils.encodeBase64

@Keep
internal class UplinkRequest(
    private val headers: Map<String, String>,

    private val diplomat: Diplomat,

    private val skipUplink: Boolean = false,

    private val getDownlinks: Boolean = false
) {

    private fun body(): JsonObject {
        val rawMessage = gson.toJson(diplomat)!!
        // The Diplomat is sent as one string in the message field, encoded by
        // Base64Utils.encodeBase64, rather than as nested JSON.
        val encodedMessage = rawMessage.encodeBase64()

        return JsonObject().apply {
            addProperty("message", encodedMessage)
            addProperty("skipUplink", skipUplink)
            addProperty("getDownlinks", getDownlinks)
        }
    }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()

    companion object {
        private val gson = Gson()
    }
}
