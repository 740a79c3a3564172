/*
 * SecureConnectionError with code 9; exceptions thrown inside the block escape the constructor.
 */
package app.error

class SecureConnectStepError9(
    block: () -> Throwable
) : SecureConnectionError(9, block())
