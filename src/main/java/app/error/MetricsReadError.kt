/*
 * MetricsError taking whatever Throwable the block produces when the instance is created.
 */
package app.error

class MetricsReadError(
    block: () -> Throwable
) : MetricsError(block())
