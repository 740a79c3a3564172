/*
 * DeviceOperationError whose Throwable comes from invoking the block exactly once.
 */
package app.error

class WriteDeviceInfoError(block: () -> Throwable) : DeviceOperationError(block())
