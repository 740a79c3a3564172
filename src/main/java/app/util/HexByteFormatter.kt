/*
 * Serves as a byte-to-text function value.
 */
package app.util

/**
 * Formats a single byte as two-digit uppercase hex.
 */
object HexByteFormatter : (Byte) -> String {
    /**
     * Masking makes -1 become 255, giving "FF".
     */
    override fun invoke(byte: Byte): String =
        String.format("%02X", byte.toInt() and 0xFF)
}
