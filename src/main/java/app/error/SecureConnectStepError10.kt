/*
 * SecureConnectionError with code 10 and the block's Throwable, evaluated immediately.
 */
package app.error

class SecureConnectStepError10(
    block: () -> Throwable
) : SecureConnectionError(10, block())
