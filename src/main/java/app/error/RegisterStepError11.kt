/*
 * Builds a RegisterFlowError with code 11 from the Throwable that block returns.
 */
package app.error

class RegisterStepError11(block: () -> Throwable) : RegisterFlowError(11, block())
