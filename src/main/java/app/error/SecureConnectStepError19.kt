/*
 * SecureConnectionError with code 19, its Throwable produced by calling the block once.
 */
package app.error

class SecureConnectStepError19(
    block: () -> Throwable
) : SecureConnectionError(19, block())
