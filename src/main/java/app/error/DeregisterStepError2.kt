/*
 * Builds a DeregisterFlowError with code 2 from the Throwable that block returns.
 */
package app.error

class DeregisterStepError2(block: () -> Throwable) : DeregisterFlowError(2, block())
