/*
 * Keys a byte array as its concatenated per-byte hex text.
 */
package ble.protocol

import app.util.HexByteFormatter

class BytesKey(private val dst: ByteArray) : StringProvider {
    override fun invoke(): String {
        return dst.joinToString("", transform = HexByteFormatter)
    }
}
