/*
 * RegisterFlowError fixed at code 31, given the block's Throwable eagerly.
 */
package app.error

class RegisterStepError31(
    block: () -> Throwable
) : RegisterFlowError(31, block())
