/*
 * DeviceOperationError built by calling the block exactly once for its Throwable.
 */
package app.error

class BleConnectionError(block: () -> Throwable) : DeviceOperationError(block())
