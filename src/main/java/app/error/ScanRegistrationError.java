package app.error;

/**
 * A singleton scan error with code 1104, for when app registration fails.
 */
public final class ScanRegistrationError extends ScanError {

    public static final ScanRegistrationError INSTANCE = new ScanRegistrationError();

    public ScanRegistrationError() {
        super(1104);
    }
}
