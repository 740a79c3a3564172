/*
 * The auth-materials sync request: the phone's device id and the materials it asks for (each with
 * a request id, the beacon's txId and its status); an empty list asks for every device of the
 * account. Destructures into the headers and the JSON body.
 */
package com.amazon.sidewalk.internal.api.authmaterials

import androidx.annotation.Keep
import app.util.GsonHolder
import com.google.gson.JsonObject

@Keep
class AuthMaterialsRequest(
    private val headers: Map<String, String>,
    val deviceId: String,
    val authMaterial: List<AuthMaterialRequest>,
) {
    @Keep
    class AuthMaterialRequest(
        val id: String,
        val txId: String,
        val status: String,
    )

    private fun body(): JsonObject =
        JsonObject().apply {
            addProperty("deviceId", deviceId)
            add("authMaterial", GsonHolder.gson.toJsonTree(authMaterial))
        }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
