/*
 * Calls block at construction and passes its Throwable to the DeviceOperationError base.
 */
package app.error

class DeferredSessionFault(block: () -> Throwable) : DeviceOperationError(block())
