/*
 * Builds a RegisterFlowError with code 32 from the Throwable that block returns.
 */
package app.error

class RegisterStepError32(block: () -> Throwable) : RegisterFlowError(32, block())
