/*
 * Builds a DeregisterFlowError with code 0 from the Throwable that block returns.
 */
package app.error

class DeregisterStepError0(block: () -> Throwable) : DeregisterFlowError(0, block())
