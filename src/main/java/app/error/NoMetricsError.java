/*
 * Singleton metrics error whose message reports that there are no metrics to upload.
 */
package app.error;

public final class NoMetricsError extends MetricsError {
    public static final NoMetricsError INSTANCE = new NoMetricsError();

    public NoMetricsError() {
    }
}
