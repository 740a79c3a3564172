package app.error

/**
 * A singleton scan error with code 1104, for when app registration fails.
 */
object ScanRegistrationError : ScanError(1104)
