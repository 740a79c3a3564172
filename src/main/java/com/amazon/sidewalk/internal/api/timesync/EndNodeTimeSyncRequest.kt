/*
 * Packages a time-sync request as headers plus a JSON body built from the Diplomat, so callers can
 * destructure it as (headers, body).
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject

@Keep
internal class EndNodeTimeSyncRequest(
    private val headers: Map<String, String>,
    val diplomat: Diplomat,
) {
    /**
     * Built fresh on each call with the shared companion Gson.
     */
    private fun body(): JsonObject =
        gson.toJsonTree(diplomat) as JsonObject

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()

    companion object {
        private val gson = Gson()
    }
}
