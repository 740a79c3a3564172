/*
 * Pairs a raw payload with its descriptor; toString writes each byte as two lowercase hex digits,
 * so byte -1 prints as ff.
 */
package com.amazon.sidewalk.message

/**
 * This class defines the type of sidewalk message and the message.
 */
class SidewalkMessage(val message: ByteArray, val descriptor: MessageDescriptor) {

    override fun toString(): String {
        return "descriptor=$descriptor, message=${message.joinToString("") { "%02x".format(it) } }"
    }
}
