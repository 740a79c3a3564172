/*
 * RegisterFlowError with code 8; the block is invoked once to supply its Throwable.
 */
package app.error

class RegisterStepError8(
    block: () -> Throwable
) : RegisterFlowError(8, block())
