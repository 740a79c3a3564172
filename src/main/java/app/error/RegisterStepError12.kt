/*
 * RegisterFlowError with code 12 and the Throwable returned by the block.
 */
package app.error

class RegisterStepError12(
    block: () -> Throwable
) : RegisterFlowError(12, block())
