/*
 * RegisterFlowError with code 41; exceptions raised by the block propagate out of construction.
 */
package app.error

class RegisterStepError41(
    block: () -> Throwable
) : RegisterFlowError(41, block())
