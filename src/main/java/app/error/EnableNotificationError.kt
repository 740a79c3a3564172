/*
 * DeviceOperationError taking the block's Throwable, which is computed during construction and not
 * stored.
 */
package app.error

class EnableNotificationError(block: () -> Throwable) : DeviceOperationError(block())
