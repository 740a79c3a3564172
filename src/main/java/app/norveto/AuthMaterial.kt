/*
 * The auth material of one device: its endpoint id (deviceRef), the txIds it advertises keyed by
 * the seed (time or counter) each is valid from, its truncated SMSN (ten hex characters), the seed
 * type and its full SMSN. Compared by value.
 */
package app.norveto

data class AuthMaterial(
    val deviceRef: String,
    val txIds: Map<Long, String>,
    val truncatedSmsn: String,
    val seedType: String?,
    val fullSmsn: String?,
)
