/*
 * Calls block once at construction and passes its Throwable to DeviceOperationError.
 */
package app.error

class ReadDeviceFeaturesError(block: () -> Throwable) : DeviceOperationError(block())
