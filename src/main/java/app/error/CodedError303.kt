/*
 * AccessoryError with code 303; the block is invoked exactly once to supply its Throwable.
 */
package app.error

class CodedError303(
    block: () -> Throwable
) : AccessoryError(303, block())
