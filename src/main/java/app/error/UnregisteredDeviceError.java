/*
 * Singleton metrics error whose message reports that an unregistered device cannot upload metrics.
 */
package app.error;

public final class UnregisteredDeviceError extends MetricsError {
    public static final UnregisteredDeviceError INSTANCE = new UnregisteredDeviceError();

    public UnregisteredDeviceError() {
    }
}
