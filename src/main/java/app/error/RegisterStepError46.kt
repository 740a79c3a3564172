/*
 * RegisterFlowError with code 46; any exception thrown by the block propagates out of
 * construction.
 */
package app.error

class RegisterStepError46(
    block: () -> Throwable
) : RegisterFlowError(46, block())
