/*
 * Builds a deregistration call's headers (a JSON content type plus the token's header pair) and
 * its JSON body (endpoint id plus two flags). The component operators allow `val (headers, body) =
 * request`, and every access builds a fresh map or object.
 */
package com.amazon.sidewalk.internal.api.register

import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.JsonObject
import java.util.Collections

/**
 * @hide
 */
internal class DeregisterRequest(
    private val token: AuthToken,
    private val endpointId: String,
    private val deviceResetRequired: Boolean,
    private val isCommandRequired: Boolean,
) {

    private fun headers(): Map<String, String> {
        // If the token's pair also used the key content-type, it would replace the first entry,
        // because later pairs win.
        val headers = mutableMapOf(
            "content-type" to "application/json",
            token.headerPair,
        )
        // Read-only copy of the collected headers
        return if (headers.isEmpty()) {
            emptyMap()
        } else {
            // The LinkedHashMap copy keeps insertion order, and the wrapper makes the returned map
            // read-only.
            Collections.unmodifiableMap(LinkedHashMap(headers))
        }
    }

    private fun body(): JsonObject =
        JsonObject().apply {
            addProperty("endpointId", endpointId)
            addProperty("deviceResetRequired", deviceResetRequired)
            addProperty("isCommandRequired", isCommandRequired)
        }

    operator fun component1(): Map<String, String> = headers()

    operator fun component2(): JsonObject = body()
}
