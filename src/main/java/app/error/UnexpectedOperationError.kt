/*
 * Calls block at construction and passes its Throwable to the DeviceOperationError base.
 */
package app.error

class UnexpectedOperationError(block: () -> Throwable) : DeviceOperationError(block())
