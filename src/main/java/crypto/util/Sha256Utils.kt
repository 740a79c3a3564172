/*
 * Hashes a string's UTF-8 bytes with SHA-256 and renders the digest as lowercase hex.
 */
package crypto.util

import java.security.MessageDigest

object Sha256Utils {
    /**
     * Generate SHA-256 hash from a string key and return as hex string.
     */
    fun sha256Hex(key: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, so the result is always 64 characters, e.g. byte 0x0a
        // gives "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
