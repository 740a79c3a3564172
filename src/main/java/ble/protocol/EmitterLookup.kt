/*
 * Maps string keys to request handlers and resolves control-code bytes against them, falling back
 * to the handler stored under "default" when no key matches.
 */
package ble.protocol

import app.util.HexByteFormatter
import diplomat.dsl.OpcodeEleven

class EmitterLookup(vararg entries: Pair<StringProvider, RequestHandler>) {
    val emitters: Map<String, RequestHandler>

    init {
        // Each provider is invoked once here; if two yield the same key, the later entry wins.
        this.emitters = entries.associate { (key, emitter) -> key() to emitter }
    }

    fun findEmitter(dst: ByteArray): RequestHandler? {
        return this.emitters[dst.joinToString("", transform = HexByteFormatter)]
            ?: this.emitters["default"]
    }

    fun findShiftedEmitter(dst: ByteArray): RequestHandler? {
        return this.emitters[(dst + OpcodeEleven.INSTANCE.opcode.toByte())
            .joinToString("", transform = HexByteFormatter)]
            ?: this.emitters["default"]
    }

    fun findCommandEmitter(commandId: Int, dst: ByteArray): RequestHandler? {
        return this.emitters[BytesWithCommandKey(commandId, dst)()]
            ?: this.emitters["default"]
    }
}
