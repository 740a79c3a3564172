/*
 * DeviceOperationError wrapping the Throwable the block yields at construction time.
 */
package app.error

class WrappedBlockErrorJ(block: () -> Throwable) : DeviceOperationError(block())
