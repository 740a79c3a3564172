/*
 * A request to the registration service about one device: its id, and what the step adds (the
 * accept mode of a challenge request, the challenge and the device's reply of a challenge
 * response). Absent values are left out of the JSON body. Destructures into the headers and the
 * body.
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
) {
    private fun body(): JsonObject =
        JsonObject().apply {
            addProperty("deviceId", deviceId)
            acceptMode?.let { addProperty("acceptMode", it) }
            challengeResponse?.let { add("challengeResponse", GsonHolder.gson.toJsonTree(it)) }
        }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
