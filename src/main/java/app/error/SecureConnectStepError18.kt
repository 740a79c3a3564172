/*
 * SecureConnectionError fixed to code 18, given the block's Throwable immediately.
 */
package app.error

class SecureConnectStepError18(
    block: () -> Throwable
) : SecureConnectionError(18, block())
