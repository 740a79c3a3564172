/*
 * Holds a received frame with its flex header and optional decoded packet; toString prints each
 * under a label, raw bytes as hex.
 */
package ble.protocol

import app.codec.Packet
import app.solnenex.SolneNexTable
import app.util.HexByteFormatter

class ParsedPacket(
    val raw: ByteArray,
    val flexHeader: SolneNexTable,
    val asl: Packet?
) {
    override fun toString(): String {
        return """
           |raw:
           |${raw.joinToString("", transform = HexByteFormatter)}
           |FlexHeader:
           |$flexHeader
           |Asl:
           |$asl
        """.trimMargin()
    }
}
