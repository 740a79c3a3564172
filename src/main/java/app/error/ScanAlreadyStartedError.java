package app.error;

/**
 * A singleton scan error with code 1103, for a scan whose settings are already active.
 */
public final class ScanAlreadyStartedError extends ScanError {

    public static final ScanAlreadyStartedError INSTANCE = new ScanAlreadyStartedError();

    public ScanAlreadyStartedError() {
        super(1103);
    }
}
