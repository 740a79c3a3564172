/*
 * AccessoryError with code 305, wrapping the Throwable the block returns immediately.
 */
package app.error

class CodedError305(
    block: () -> Throwable
) : AccessoryError(305, block())
