/*
 * Builds a RegisterFlowError with code 17 from the Throwable that block returns.
 */
package app.error

class RegisterStepError17(block: () -> Throwable) : RegisterFlowError(17, block())
