package app.error

/**
 * A singleton accessory error fixed at code 314, with no extra fields.
 */
object ErrorCode314 : AccessoryError(314)
