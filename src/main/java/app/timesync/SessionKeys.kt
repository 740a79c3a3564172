/*
 * Bundles the auth key, random key, key index and key version of a time-sync session, taken in the
 * order the end node's answer carries them; its nonce comes third and is not kept.
 */
package app.timesync

class SessionKeys(
    val authKey: ByteArray,
    val randomKey: ByteArray,
    nonce: ByteArray,
    val keyIndex: Int,
    val keyVersion: Int
)
