/*
 * SecureConnectionError with code 15, wrapping the Throwable the block returns immediately.
 */
package app.error

class SecureConnectStepError15(
    block: () -> Throwable
) : SecureConnectionError(15, block())
