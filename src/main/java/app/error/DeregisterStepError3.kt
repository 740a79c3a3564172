/*
 * Builds a DeregisterFlowError with code 3 from the Throwable that block returns.
 */
package app.error

class DeregisterStepError3(block: () -> Throwable) : DeregisterFlowError(3, block())
