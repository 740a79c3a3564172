/*
 * Given a BLE connector and a chunker, it reads from the session's resolver with the scan timeout
 * constant and returns whatever readDefault yields.
 */
package com.amazon.sidewalk.internal.d2d

import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.BleConstants

class DeviceStateLambda internal constructor(private val owner: DeviceSession) {
    suspend operator fun invoke(connector: SidewalkBleConnector, chunker: Chunker): Any? {
        return owner.resolver.readDefault(BleConstants.SCAN_TIMEOUT_MS)
    }
}
