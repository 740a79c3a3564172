/*
 * Models an Amazon or Ring access token and turns it into a single HTTP header, choosing the kind
 * by trying to parse the raw value as a Ring JSON response.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

sealed class AuthToken {

    abstract val accessToken: String

    val headerPair: Pair<String, String>
        get() = headerKey to headerValue

    /**
     * The header name depends only on the subclass, and the when needs no else branch because the
     * class is sealed.
     */
    val headerKey: String
        get() = when(this) {
            is Amazon -> "x-amz-access-token"
            is Ring -> "x-rng-access-token"
        }

    /**
     * Both kinds use the same prefix: a token abc gives Bearer abc.
     */
    val headerValue: String
        get() = "Bearer $accessToken"

    data class Amazon(
        override val accessToken: String
    ) : AuthToken()

    data class Ring(
        override val accessToken: String
    ) : AuthToken()

    companion object {

        @Keep
        class RingJWTTokenResponse(
            @SerializedName("x-rng-access-token")
            val ringAccessToken: String
        )

        // Anything that does not parse as a Ring JWT response is treated as an Amazon token.
        fun create(rawValue: String): AuthToken {
            return try {
                val tokens = Gson().fromJson(rawValue, RingJWTTokenResponse::class.java)
                Ring(tokens.ringAccessToken)
            } catch (e: Exception) {
                Amazon(rawValue)
            }
        }
    }
}
