package app.error;

/**
 * A singleton scan error with code 1108, for a missing fine-location permission.
 */
public final class LocationPermissionError extends ScanError {

    public static final LocationPermissionError INSTANCE = new LocationPermissionError();

    public LocationPermissionError() {
        super(1108);
    }
}
