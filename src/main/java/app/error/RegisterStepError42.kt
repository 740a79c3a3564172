/*
 * Builds a RegisterFlowError with code 42 from the Throwable that block returns.
 */
package app.error

class RegisterStepError42(block: () -> Throwable) : RegisterFlowError(42, block())
