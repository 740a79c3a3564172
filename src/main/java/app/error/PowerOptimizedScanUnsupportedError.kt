package app.error

/**
 * A singleton scan error with code 1102, used when a power-optimized scan is not supported.
 */
object PowerOptimizedScanUnsupportedError : ScanError(1102)
