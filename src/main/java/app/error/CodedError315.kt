/*
 * AccessoryError fixed at code 315, with its Throwable produced by the block at construction.
 */
package app.error

class CodedError315(
    block: () -> Throwable
) : AccessoryError(315, block())
