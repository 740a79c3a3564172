/*
 * RegisterFlowError with code 16 and the block's Throwable, computed before the superclass
 * constructor runs.
 */
package app.error

class RegisterStepError16(
    block: () -> Throwable
) : RegisterFlowError(16, block())
