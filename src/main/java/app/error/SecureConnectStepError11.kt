/*
 * SecureConnectionError fixed at code 11; the block is invoked during construction.
 */
package app.error

class SecureConnectStepError11(
    block: () -> Throwable
) : SecureConnectionError(11, block())
