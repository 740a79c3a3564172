/*
 * Builds a RegisterFlowError with code 37 from the Throwable that block returns.
 */
package app.error

class RegisterStepError37(block: () -> Throwable) : RegisterFlowError(37, block())
