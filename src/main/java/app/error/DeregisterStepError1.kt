/*
 * Builds a DeregisterFlowError with code 1 from the Throwable that block returns.
 */
package app.error

class DeregisterStepError1(block: () -> Throwable) : DeregisterFlowError(1, block())
