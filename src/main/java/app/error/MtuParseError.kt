/*
 * DeviceOperationError given the block's Throwable eagerly; the block itself isn't kept.
 */
package app.error

class MtuParseError(block: () -> Throwable) : DeviceOperationError(block())
