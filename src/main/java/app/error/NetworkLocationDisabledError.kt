package app.error

/**
 * A singleton scan error with code 1107, for a disabled network location provider.
 */
object NetworkLocationDisabledError : ScanError(1107)
