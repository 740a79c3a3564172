package app.error;

import kotlin.NoWhenBranchMatchedException;

/**
 * Scan start failures share one error domain. Each subclass fixes a code from 1101 to 1108 and
 * gets a constant message here. The checks run in order and return at the first match, so the
 * message lookup reads no state.
 */
public abstract class ScanError extends ErrorDomainException {
    public ScanError(int errorCode) {
        super(errorCode, "SidewalkScanningError", null);
    }

    @Override
    public final String getMessage() {
        if (this instanceof BluetoothPoweredOffError) {
            return "Bluetooth is currently powered off.";

        }
        if (this instanceof PowerOptimizedScanUnsupportedError) {
            return "Fails to start power optimized scan as this feature is not supported";
        }
        if (this instanceof ScanAlreadyStartedError) {
            return "Fails to start scan as BLE scan with the same settings is already " +
                    "started by the app.";
        }
        if (this instanceof ScanRegistrationError) {
            return "Fails to start scan as app cannot be registered.";
        }
        if (this instanceof ScanInternalError) {
            return "Fails to start scan due a bluetooth internal error.";
        }

        if (this instanceof GpsDisabledError) {
            return "GPS location provider is disabled.";
        }
        if (this instanceof NetworkLocationDisabledError) {
            return "Network location provider is disabled.";
        }
        if (this instanceof LocationPermissionError) {
            return "ACCESS_FINE_LOCATION permission is not granted.";
        }

        // Any subclass not listed above makes getMessage throw NoWhenBranchMatchedException, so
        // each new scan error needs its own branch.
        throw new NoWhenBranchMatchedException();

    }
}
