/*
 * Singleton metrics error whose message reports that an earlier upload task is still running.
 */
package app.error;

public final class UploadInProgressError extends MetricsError {
    public static final UploadInProgressError INSTANCE = new UploadInProgressError();

    public UploadInProgressError() {
    }
}
