/*
 * RegisterFlowError with code 14, built from the block's result, which is computed before the
 * superclass constructor runs.
 */
package app.error

class RegisterStepError14(
    block: () -> Throwable
) : RegisterFlowError(14, block())
