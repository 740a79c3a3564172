package app.error;

/**
 * A singleton scan error with code 1102, used when a power-optimized scan is not supported.
 */
public final class PowerOptimizedScanUnsupportedError extends ScanError {

    public static final PowerOptimizedScanUnsupportedError INSTANCE = new PowerOptimizedScanUnsupportedError();

    public PowerOptimizedScanUnsupportedError() {
        super(1102);
    }
}
