/*
 * A packet-log session: what start-pktlogs answers and stop-pktlogs takes.
 */
package com.amazon.sidewalk.internal.api.coverage

import androidx.annotation.Keep

@Keep
class CoverageSessionObj(
    val sessionId: String,
)
