/*
 * SecureConnectionError with code 9; exceptions thrown inside the block escape the constructor.
 */
package app.error

class TimedBlockError9(
    block: () -> Throwable
) : SecureConnectionError(9, block())
