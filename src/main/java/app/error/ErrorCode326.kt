package app.error

/**
 * A singleton accessory error fixed at code 326, with no extra fields.
 */
object ErrorCode326 : AccessoryError(326)
