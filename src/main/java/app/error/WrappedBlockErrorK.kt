/*
 * DeviceOperationError whose Throwable comes from invoking the block exactly once.
 */
package app.error

class WrappedBlockErrorK(block: () -> Throwable) : DeviceOperationError(block())
