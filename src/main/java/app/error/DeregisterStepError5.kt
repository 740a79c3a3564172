/*
 * Builds a DeregisterFlowError with code 5 from the Throwable that block returns.
 */
package app.error

class DeregisterStepError5(block: () -> Throwable) : DeregisterFlowError(5, block())
