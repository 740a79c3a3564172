package app.error

/**
 * A singleton scan error with code 1106, for a disabled GPS provider.
 */
object GpsDisabledError : ScanError(1106)
