/*
 * Payload with type code 0 whose encoded form is a new zero-length byte array on every call.
 */
package app.codec

object EmptyPayload : Payload(0) {
    override fun toBytes(): ByteArray = ByteArray(0)
}
