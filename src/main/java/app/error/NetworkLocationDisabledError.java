package app.error;

/**
 * A singleton scan error with code 1107, for a disabled network location provider.
 */
public final class NetworkLocationDisabledError extends ScanError {

    public static final NetworkLocationDisabledError INSTANCE = new NetworkLocationDisabledError();

    public NetworkLocationDisabledError() {
        super(1107);
    }
}
