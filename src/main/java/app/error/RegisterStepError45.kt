/*
 * Builds a RegisterFlowError with code 45 from the Throwable that block returns.
 */
package app.error

class RegisterStepError45(block: () -> Throwable) : RegisterFlowError(45, block())
