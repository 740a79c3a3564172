/*
 * Keys a byte array as its concatenated per-byte hex text.
 */
package ble.protocol

class BytesKey(private val dst: ByteArray) : StringProvider {
    override fun invoke(): String {
        return dst.joinToString("") { it.toHexConstant(PREFIX_ZERO) }
    }
}
