/*
 * Handed to SidewalkRegistrar.startDiagnosticFlow (DeviceRegistrar) to put the device's
 * provisioning data back together from flex frames (FLEX_KEY_FRAGMENT_DATA, key 63) with the codec
 * it holds. Each fragment is a plain flex frame whose key 63 counts the fragments still to come; a
 * frame without it is whole.
 */
package app.solnenex

import app.frame.ByteArraySource
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

class FragmentReassembler(
    private val flexCodec: FlexCodec,
    private val logger: SidewalkLogging,
) {
    /** The payloads of the fragments read, joined in order, up to the one that has none to come. */
    suspend fun reassemble(read: suspend () -> ByteArray): ByteArray {
        var data = ByteArray(0)
        while (true) {
            val frame = flexCodec.decode(ByteArraySource(read()), null)
            data += frame.payload
            val remaining = if (frame.header.hasEntry(63)) frame.header[63].data[0].toInt() and 0xFF else 0
            logger.log(SidewalkLogLevel.DEBUG, "Provisioning fragment of ${frame.payload.size} bytes, $remaining to come")
            if (remaining == 0) return data
        }
    }
}
