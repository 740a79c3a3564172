/*
 * Calls block once when built and hands its Throwable to DeviceOperationError.
 */
package app.error

class ReadDeviceInfoError(block: () -> Throwable) : DeviceOperationError(block())
