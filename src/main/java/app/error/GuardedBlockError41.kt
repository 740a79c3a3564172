/*
 * RegisterFlowError with code 41; exceptions raised by the block propagate out of construction.
 */
package app.error

class GuardedBlockError41(
    block: () -> Throwable
) : RegisterFlowError(41, block())
