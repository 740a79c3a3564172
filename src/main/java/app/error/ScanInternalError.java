package app.error;

/**
 * A singleton scan error with code 1105, for a Bluetooth internal failure.
 */
public final class ScanInternalError extends ScanError {

    public static final ScanInternalError INSTANCE = new ScanInternalError();

    public ScanInternalError() {
        super(1105);
    }
}
