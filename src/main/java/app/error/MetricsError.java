/*
 * Base for metrics upload errors, built with or without a cause. getMessage selects a fixed text
 * by the concrete subclass. The metrics write and read errors append the cause's message, and
 * MetricsUploadError builds its text from its own fields. Any subclass outside the chain makes
 * getMessage throw NoWhenBranchMatchedException.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class MetricsError extends Throwable {
    public MetricsError() {
        super((Throwable) null);
    }

    public MetricsError(Throwable cause) {
        super(cause);
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        String str;
        if (this instanceof UnregisteredDeviceError) {
            str = "Upload device metrics does not support not registered device";
        } else if (this instanceof MetricsNoConnectionError) {
            str = "No available connection for device metrics upload";
        } else if (this instanceof UploadInProgressError) {
            str = "A previous uploadDeviceMetrics task is still in progress.";
        } else if (this instanceof MetricsWriteError) {
            // Without a cause, or with a cause that has no message, the text ends in "error:
            // null". The same holds for MetricsReadError below.
            Throwable cause = getCause();
            str = "Failed to write get all metrics to device with error: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof MetricsReadError) {
            Throwable cause = getCause();
            str = "Failed to read get all metrics from device with error: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof NoMetricsError) {
            str = "No metrics to upload";
        } else if (this instanceof MetricsUploadError) {
            // Reports getStatus as the number of failed metrics and getSubCode as the expected
            // total, then appends getErrors as string concatenation prints it.
            MetricsUploadError uploadError = (MetricsUploadError) this;
            str = "Failed to upload " + uploadError.getStatus() + " out of " + uploadError.getSubCode() + " expected metrics to Amazon Sidewalk Metrics Service with error: " + uploadError.getErrors();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
