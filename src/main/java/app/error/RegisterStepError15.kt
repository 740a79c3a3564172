/*
 * Builds a RegisterFlowError with code 15 from the Throwable that block returns.
 */
package app.error

class RegisterStepError15(block: () -> Throwable) : RegisterFlowError(15, block())
