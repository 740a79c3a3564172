/*
 * DeviceOperationError wrapping the Throwable the block yields at construction time.
 */
package app.error

class WriteDeviceFeaturesError(block: () -> Throwable) : DeviceOperationError(block())
