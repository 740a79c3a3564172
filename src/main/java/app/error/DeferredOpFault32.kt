/*
 * Builds a RegisterFlowError with code 32 from the Throwable that block returns.
 */
package app.error

class DeferredOpFault32(block: () -> Throwable) : RegisterFlowError(32, block())
