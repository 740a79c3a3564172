/*
 * RegisterFlowError fixed at code 20 with the block's Throwable, computed eagerly.
 */
package app.error

class GuardedBlockError20(
    block: () -> Throwable
) : RegisterFlowError(20, block())
