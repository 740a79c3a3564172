/*
 * Suspend function that returns the same array it receives, without copying.
 */
package app.halo.uplink

val payloadBytes: suspend (ByteArray) -> ByteArray = { it }
