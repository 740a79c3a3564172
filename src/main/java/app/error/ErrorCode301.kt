package app.error

/**
 * A singleton accessory error fixed at code 301, with no extra fields.
 */
object ErrorCode301 : AccessoryError(301)
