/*
 * Supplies the fixed key findShiftedEmitter computes for an apostrophe control code, routing
 * opcode-11 packets to its handler.
 */
package ble.protocol

import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeEleven
import app.util.HexByteFormatter

class SpecialSequenceKey(dst: ByteArray) : StringProvider {

    // The key is always built from the apostrophe delimiter followed by opcode 11.
    override fun invoke(): String {
        val arr = Delimiters.APOSTROPHE + OpcodeEleven.INSTANCE.opcode.toByte()
        return arr.joinToString("", transform = HexByteFormatter)
    }
}
