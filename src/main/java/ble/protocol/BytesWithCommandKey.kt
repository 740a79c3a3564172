/*
 * Builds a colon-joined key of hex destination bytes, OpcodeTwo's opcode and the command id,
 * matching findCommandEmitter lookups.
 */
package ble.protocol

import diplomat.dsl.OpcodeTwo
import app.util.HexByteFormatter

class BytesWithCommandKey(private val commandId: Int, private val dst: ByteArray) : StringProvider {
    private val command = OpcodeTwo.INSTANCE

    override fun invoke(): String {
        // Integer.toHexString does not pad, so command id 26 yields "1a".
        return dst.joinToString("", transform = HexByteFormatter) + ":" +
                Integer.toHexString(command.opcode) + ":" + Integer.toHexString(commandId)
    }
}
