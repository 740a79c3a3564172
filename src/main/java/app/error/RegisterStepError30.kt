/*
 * Builds a RegisterFlowError with code 30 from the Throwable that block returns.
 */
package app.error

class RegisterStepError30(block: () -> Throwable) : RegisterFlowError(30, block())
