/*
 * Calls block once at construction and passes its Throwable to DeviceOperationError.
 */
package app.error

class DeferredEntryFault(block: () -> Throwable) : DeviceOperationError(block())
