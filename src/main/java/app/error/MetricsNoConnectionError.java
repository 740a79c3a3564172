/*
 * Singleton metrics error whose message reports that no connection is available for the device
 * metrics upload.
 */
package app.error;

public final class MetricsNoConnectionError extends MetricsError {
    public static final MetricsNoConnectionError INSTANCE = new MetricsNoConnectionError();

    public MetricsNoConnectionError() {
    }
}
