/*
 * Bundles the auth key, random key, key index and key version of a time-sync session.
 */
package app.timesync

class SessionKeys(
    uuid: ByteArray,
    val authKey: ByteArray,
    val randomKey: ByteArray,
    val keyIndex: Int,
    val keyVersion: Int
)
