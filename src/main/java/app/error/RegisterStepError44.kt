/*
 * RegisterFlowError with code 44 and the Throwable the block returns, evaluated immediately.
 */
package app.error

class RegisterStepError44(
    block: () -> Throwable
) : RegisterFlowError(44, block())
