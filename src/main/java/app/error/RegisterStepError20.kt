/*
 * RegisterFlowError fixed at code 20 with the block's Throwable, computed eagerly.
 */
package app.error

class RegisterStepError20(
    block: () -> Throwable
) : RegisterFlowError(20, block())
