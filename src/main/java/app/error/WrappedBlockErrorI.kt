/*
 * DeviceOperationError built by calling the block exactly once for its Throwable.
 */
package app.error

class WrappedBlockErrorI(block: () -> Throwable) : DeviceOperationError(block())
