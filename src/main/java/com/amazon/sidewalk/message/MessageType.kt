package com.amazon.sidewalk.message

/**
 * This class defines possible message type, according to the Sidewalk Message Specifications.
 */
sealed class MessageType {

    /**
     * Use GET to receive data from a Sidewalk and local device.
     */
    object Get : MessageType()

    /**
     * Use NOTIFY to receive data from a Sidewalk and local device.
     */
    object Notify : MessageType()

    /**
     * Use RESPONSE from Sidewalk device in response to SET or GET.
     */
    object Response : MessageType()

    /**
     * Use Set to send data to a Sidewalk and local device.
     */
    object Set : MessageType()
}
