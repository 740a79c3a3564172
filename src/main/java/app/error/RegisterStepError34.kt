/*
 * Builds a RegisterFlowError with code 34 from the Throwable that block returns.
 */
package app.error

class RegisterStepError34(block: () -> Throwable) : RegisterFlowError(34, block())
