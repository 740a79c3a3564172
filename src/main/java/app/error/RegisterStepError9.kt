/*
 * RegisterFlowError with code 9, wrapping the Throwable returned by the block at construction.
 */
package app.error

class RegisterStepError9(
    block: () -> Throwable
) : RegisterFlowError(9, block())
