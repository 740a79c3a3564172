/*
 * The base for failures in the device exchange sequence: connecting, enabling notifications,
 * parsing the MTU, and reading and writing device information and features. getMessage picks a
 * step-specific prefix by subclass and appends the cause's message, so the text shows which step
 * failed and why. The cause is kept in its own field and returned by getCause.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class DeviceOperationError extends Throwable {
    /**
     * Set once by the constructor. getCause returns this field, so calling initCause on the
     * Throwable would not change what getCause reports.
     */
    public final Throwable cause;

    public DeviceOperationError() {
        // The no-cause constructor leaves the cause null, which the message branches render as the
        // text "null".
        super((Throwable) null);
        this.cause = null;
    }

    public DeviceOperationError(Throwable cause) {
        super(cause);
        this.cause = cause;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    @Override
    public final String getMessage() {
        String message;
        // Example: a BleConnectionError (connect step) whose cause reads "timeout" yields "Failed
        // to establish a BLE connection: timeout". Without a cause, append receives a String-typed
        // null and writes "null".
        if (this instanceof BleConnectionError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to establish a BLE connection: ");
            builder.append(this.cause != null ? this.cause.getMessage() : null);
            message = builder.toString();
        } else {
            // This branch ignores the cause and reports the type and code taken from the
            // UnsupportedDataFormatError itself.
            if (this instanceof UnsupportedDataFormatError) {
                UnsupportedDataFormatError protocolMesage = (UnsupportedDataFormatError) this;
                StringBuilder builder = new StringBuilder();
                builder.append("Unsupported DataFormat, type=");
                builder.append(protocolMesage.getType());
                builder.append(", version=");
                builder.append(protocolMesage.getCode());
                return builder.toString();
            }
            if (this instanceof EnableNotificationError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to enable notification: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof MtuParseError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to parse AMA MTU: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof WriteDeviceInfoError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to write GET_DEVICE_INFORMATION to device: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof ReadDeviceInfoError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to read RESPONSE_DEVICE_INFORMATION from device: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof WriteDeviceFeaturesError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to write GET_DEVICE_FEATURES to device: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof ReadDeviceFeaturesError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to read RESPONSE_DEVICE_FEATURES from device: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            } else {
                // Any subclass not matched by a branch makes getMessage throw
                // NoWhenBranchMatchedException.
                if (!(this instanceof UnexpectedOperationError)) {
                    throw new NoWhenBranchMatchedException();
                }
                StringBuilder builder = new StringBuilder();
                builder.append("Unexpected error: ");
                builder.append(this.cause != null ? this.cause.getMessage() : null);
                message = builder.toString();
            }
        }
        return message;
    }
}
