/*
 * Converts text to and from Base64 with Android's codec, going through UTF-8 bytes and NO_WRAP so
 * encoded output has no line breaks.
 */
package crypto.util

/**
 * Pure Android Base64 utility.
 * No external dependency required.
 */
object Base64Utils {

    /**
     * Encode a string to Base64.
     */
    fun String.encodeBase64(): String {
        return android.util.Base64.encodeToString(
            this.toByteArray(Charsets.UTF_8),
            android.util.Base64.NO_WRAP
        )
    }

    /**
     * Decode a Base64 string into UTF-8 text.
     */
    fun String.decodeBase64(): String {
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
        val decodedBytes = android.util.Base64.decode(this, android.util.Base64.NO_WRAP)
        return String(decodedBytes, Charsets.UTF_8)
    }
}
