/*
 * Builds a RegisterFlowError with code 10 from the Throwable that block returns.
 */
package app.error

class RegisterStepError10(block: () -> Throwable) : RegisterFlowError(10, block())
