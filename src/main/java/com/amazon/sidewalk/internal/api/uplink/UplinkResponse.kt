/*
 * Holds the downlink message strings from an uplink reply, defaulting to an empty list.
 */
package com.amazon.sidewalk.internal.api.uplink

import androidx.annotation.Keep

@Keep
class UplinkResponse(
    val downlinkMessages: List<String> = listOf()
)
