/*
 * SecureConnectionError with code 17, receiving the Throwable returned by the block.
 */
package app.error

class TimedBlockError17(
    block: () -> Throwable
) : SecureConnectionError(17, block())
