/*
 * MetricsError constructed from the Throwable the block returns, evaluated at construction.
 */
package app.error

class MetricsWriteError(
    block: () -> Throwable
) : MetricsError(block())
