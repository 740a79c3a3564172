/*
 * Pairs SecureConnectionError code 20 with the Throwable produced by the block.
 */
package app.error

class SecureConnectStepError20(
    block: () -> Throwable
) : SecureConnectionError(20, block())
