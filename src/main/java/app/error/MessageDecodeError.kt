/*
 * MessageError built from the block's Throwable; the block is called exactly once.
 */
package app.error

class MessageDecodeError(
    block: () -> Throwable
) : MessageError(block())
