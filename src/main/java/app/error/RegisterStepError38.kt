/*
 * RegisterFlowError with code 38; the block is invoked once and not retained.
 */
package app.error

class RegisterStepError38(
    block: () -> Throwable
) : RegisterFlowError(38, block())
