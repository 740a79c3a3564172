package app.error;

/**
 * A singleton scan error with code 1106, for a disabled GPS provider.
 */
public final class GpsDisabledError extends ScanError {

    public static final GpsDisabledError INSTANCE = new GpsDisabledError();

    public GpsDisabledError() {
        super(1106);
    }
}
