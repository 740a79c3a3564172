/*
 * The envelope every registration and datapublish response shares: the halo commands for the
 * device, if any, and the error the server reports, if any. Open, so Gson can build it directly
 * from an error body and response classes can extend it.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep

@Keep
open class ErrorResponse(
    val haloCommands: List<String>? = null,
    val error: ErrorReport? = null,
)
