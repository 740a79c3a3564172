/*
 * RegisterFlowError with code 43, taking the block's Throwable computed at construction time.
 */
package app.error

class RegisterStepError43(
    block: () -> Throwable
) : RegisterFlowError(43, block())
