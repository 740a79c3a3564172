/*
 * ServerResponseError constructed from the Throwable the block returns, evaluated once.
 */
package app.error

class WrappedBlockErrorG(block: () -> Throwable) : ServerResponseError(block())
