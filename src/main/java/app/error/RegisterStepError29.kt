/*
 * RegisterFlowError fixed to code 29, with the block's Throwable evaluated immediately.
 */
package app.error

class RegisterStepError29(
    block: () -> Throwable
) : RegisterFlowError(29, block())
