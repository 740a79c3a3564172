/*
 * SecureConnectionError with code 16, built from the block's Throwable during construction.
 */
package app.error

class SecureConnectStepError16(
    block: () -> Throwable
) : SecureConnectionError(16, block())
