/*
 * The message reader of a registration over a running session: the session's loop takes every
 * message from the link, so this takes the next one routed to the default handler (raw bytes)
 * from the session's resolver, waiting up to the scan timeout. DeviceStateLambda reads the same.
 */
package com.amazon.sidewalk.internal.d2d

import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.BleConstants

internal class DeviceStateRetryLambda(private val owner: DeviceSession) : suspend (SidewalkBleConnector, Chunker) -> ByteArray {
    override suspend fun invoke(connector: SidewalkBleConnector, chunker: Chunker): ByteArray {
        return owner.resolver.readDefault(BleConstants.SCAN_TIMEOUT_MS)
    }
}
