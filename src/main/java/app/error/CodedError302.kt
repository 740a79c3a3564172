/*
 * AccessoryError with the fixed code 302; the block runs once at construction.
 */
package app.error

class CodedError302(
    block: () -> Throwable
) : AccessoryError(302, block())
