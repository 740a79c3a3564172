/*
 * Builds a RegisterFlowError with code 40 from the Throwable that block returns.
 */
package app.error

class RegisterStepError40(block: () -> Throwable) : RegisterFlowError(40, block())
