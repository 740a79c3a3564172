/*
 * Accessory error with code 321, which AccessoryError.getMessage reports as a read timeout.
 */
package app.error

object AccessoryReadTimeoutError : AccessoryError(321)
