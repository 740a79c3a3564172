/*
 * Builds a RegisterFlowError with code 13 from the Throwable that block returns.
 */
package app.error

class RegisterStepError13(block: () -> Throwable) : RegisterFlowError(13, block())
