/*
 * RegisterFlowError with code 36, built from the Throwable the block returns.
 */
package app.error

class RegisterStepError36(
    block: () -> Throwable
) : RegisterFlowError(36, block())
