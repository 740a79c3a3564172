package com.amazon.sidewalk.message

/**
 * This class describes a Sidewalk message: its type and its id.
 */
data class MessageDescriptor(val type: MessageType, val id: Int)
