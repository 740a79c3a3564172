/*
 * SecureConnectionError with code 17, receiving the Throwable returned by the block.
 */
package app.error

class SecureConnectStepError17(
    block: () -> Throwable
) : SecureConnectionError(17, block())
