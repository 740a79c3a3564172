/*
 * AccessoryError pinned to code 306, with the block evaluated once when the object is created.
 */
package app.error

class CodedError306(
    block: () -> Throwable
) : AccessoryError(306, block())
