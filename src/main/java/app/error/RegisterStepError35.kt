/*
 * RegisterFlowError fixed at code 35, taking the block's Throwable at construction.
 */
package app.error

class RegisterStepError35(
    block: () -> Throwable
) : RegisterFlowError(35, block())
