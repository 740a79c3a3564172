/*
 * SecureConnectionError fixed to code 12, given the block's Throwable during construction.
 */
package app.error

class SecureConnectStepError12(
    block: () -> Throwable
) : SecureConnectionError(12, block())
