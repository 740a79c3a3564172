/*
 * The transport format a device advertises (its name, e.g. "ASL") and its version, as the
 * registration requests carry it.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep

@Keep
internal class DataFormat(
    val name: String,
    val version: Int,
)
