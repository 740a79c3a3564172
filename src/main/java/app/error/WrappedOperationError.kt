/*
 * MessageError built from the block's Throwable; the block is called exactly once.
 */
package app.error

class WrappedOperationError(
    block: () -> Throwable
) : MessageError(block())
