/*
 * RegisterFlowError with the fixed code 6 and the block's Throwable, evaluated eagerly.
 */
package app.error

class RegisterStepError6(
    block: () -> Throwable
) : RegisterFlowError(6, block())
