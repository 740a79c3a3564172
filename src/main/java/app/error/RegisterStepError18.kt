/*
 * Builds a RegisterFlowError with code 18 from the Throwable that block returns.
 */
package app.error

class RegisterStepError18(block: () -> Throwable) : RegisterFlowError(18, block())
