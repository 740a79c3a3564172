/*
 * Calls block once when built and hands its Throwable to DeviceOperationError.
 */
package app.error

class DeferredTimeoutFault(block: () -> Throwable) : DeviceOperationError(block())
