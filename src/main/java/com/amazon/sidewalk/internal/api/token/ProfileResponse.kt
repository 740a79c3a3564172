/*
 * The user-profile answer; only the user id is read. The service writes it in snake case.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ProfileResponse(
    @SerializedName("user_id")
    val userId: String,
)
