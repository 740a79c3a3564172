package app.error

/**
 * A singleton scan error with code 1103, for a scan whose settings are already active.
 */
object ScanAlreadyStartedError : ScanError(1103)
