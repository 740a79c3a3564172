/*
 * Performs the same read as DeviceStateLambda: it calls readDefault on the session's resolver with
 * the scan timeout and returns the result.
 */
package com.amazon.sidewalk.internal.d2d

import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.BleConstants

class DeviceStateRetryLambda internal constructor(private val owner: DeviceSession) {
    suspend operator fun invoke(connector: SidewalkBleConnector, chunker: Chunker): Any? {
        val dispatcher = owner.resolver
        return dispatcher.readDefault(BleConstants.SCAN_TIMEOUT_MS)
    }
}
