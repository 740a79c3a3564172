/*
 * RegisterFlowError with code 19, paired with the Throwable the block yields eagerly.
 */
package app.error

class RegisterStepError19(
    block: () -> Throwable
) : RegisterFlowError(19, block())
