/*
 * SecureConnectionError with code 8, built from the Throwable the block yields.
 */
package app.error

class SecureConnectStepError8(
    block: () -> Throwable
) : SecureConnectionError(8, block())
