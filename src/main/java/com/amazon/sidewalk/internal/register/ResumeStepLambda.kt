/*
 * The default message reader of a registration: given a connector and its chunker, it reads the
 * next whole message from the device over that link (SidewalkBleConnector.readMessage) and
 * returns its bytes. DeviceRegistrar and SidewalkRegistrar use it when their caller passes none.
 */
package com.amazon.sidewalk.internal.register

import app.state.SidewalkBleConnector
import app.stream.Chunker

// Reads one message through SidewalkBleConnector.readMessage with the connector's chunker.
internal class ResumeStepLambda : suspend (SidewalkBleConnector, Chunker) -> ByteArray {
    override suspend fun invoke(connector: SidewalkBleConnector, chunker: Chunker): ByteArray =
        connector.readMessage(chunker)
}
