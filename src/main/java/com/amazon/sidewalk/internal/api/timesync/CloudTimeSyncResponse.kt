/*
 * The cloud's time-sync answer: the end node it answers for (absent for a gateway) and the flex
 * frame, as hex, that carries the time to the device.
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep

@Keep
class CloudTimeSyncResponse(
    val deviceId: String? = null,
    val ringnetCommand: String,
)
