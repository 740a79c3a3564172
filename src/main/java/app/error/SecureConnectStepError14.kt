/*
 * SecureConnectionError with code 14; the block is called once and never stored.
 */
package app.error

class SecureConnectStepError14(
    block: () -> Throwable
) : SecureConnectionError(14, block())
