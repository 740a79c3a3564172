/*
 * Writes each downlink message, in order, to the connected device, chunked by the session's
 * Chunker. It is an Operation, so DownlinkSession.send runs it through execute.
 */
package app.sync

import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.Operation
import app.util.reportError
import com.amazon.sidewalk.SidewalkLogging

internal class DownlinkAction(
    private val bleConnector: SidewalkBleConnector,
    private val messages: List<ByteArray>,
    override val logger: SidewalkLogging,
    private val chunker: Chunker,
) : Operation {
    override val name = "Downlink"

    override suspend fun run() {
        messages.forEach { bleConnector.bleManager.writeChunks(chunker, it) }
    }

    override fun onError(error: Throwable, logger: SidewalkLogging) = reportError(error, logger)
}
