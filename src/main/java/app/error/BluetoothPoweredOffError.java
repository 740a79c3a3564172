package app.error;

/**
 * A singleton scan error with code 1101, for when Bluetooth is powered off.
 */
public final class BluetoothPoweredOffError extends ScanError {

    public static final BluetoothPoweredOffError INSTANCE = new BluetoothPoweredOffError();

    public BluetoothPoweredOffError() {
        super(1101);
    }
}
