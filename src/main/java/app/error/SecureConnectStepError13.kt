/*
 * SecureConnectionError with code 13; exceptions from the block propagate out of the constructor.
 */
package app.error

class SecureConnectStepError13(
    block: () -> Throwable
) : SecureConnectionError(13, block())
