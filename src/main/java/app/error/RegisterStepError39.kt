/*
 * Builds a RegisterFlowError with code 39 from the Throwable that block returns.
 */
package app.error

class RegisterStepError39(block: () -> Throwable) : RegisterFlowError(39, block())
