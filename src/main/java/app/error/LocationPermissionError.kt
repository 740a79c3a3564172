package app.error

/**
 * A singleton scan error with code 1108, for a missing fine-location permission.
 */
object LocationPermissionError : ScanError(1108)
