/*
 * MetricsError constructed from the Throwable the block returns, evaluated at construction.
 */
package app.error

class WrappedBlockErrorE(
    block: () -> Throwable
) : MetricsError(block())
