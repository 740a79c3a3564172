package app.error

/**
 * A singleton scan error with code 1105, for a Bluetooth internal failure.
 */
object ScanInternalError : ScanError(1105)
