/*
 * Base for accessory errors, which all share one domain string. Subclasses choose a numeric code
 * and may attach a cause. getMessage maps each known subclass to a fixed text, and several
 * variants fold the cause's message into it, so the cause passed at construction decides what the
 * user sees. A subclass missing from the chain makes getMessage throw
 * NoWhenBranchMatchedException.
 */
package app.error;

import java.io.Serializable;

import kotlin.NoWhenBranchMatchedException;

public abstract class AccessoryError extends ErrorDomainException {
    public AccessoryError(int code) {
        super(code, "AccessoryErrorDomain", null);
    }

    public AccessoryError(int code, Throwable cause) {
        super(code, "AccessoryErrorDomain", cause);
    }

    @Override
    public final String getMessage() {
        String str;
        if (this instanceof ErrorCode301) {
            str = "The accessory is disconnected.";
        } else if (this instanceof CodedError302) {
            Throwable cause = getCause();
            String causeMessage = cause != null ? cause.getMessage() : null;
            // CodedError302 shows only the cause's message and falls back to "unknown" when there
            // is no cause or the cause has no message.
            if (causeMessage == null) {
                causeMessage = "unknown";
            }
            str = causeMessage;
        } else if (this instanceof CodedError303) {
            Throwable cause = getCause();
            // For 303, 305 and 306 a missing cause or message is not replaced, so string
            // concatenation prints the word null, as in "...with error: null".
            str = "Failed to scan for an accessory with error: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof CodedError305) {
            Throwable cause = getCause();
            str = "Failed to parse accessory beacon record with error: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof CodedError306) {
            Throwable cause = getCause();
            str = "Device is not in out-of-box experience mode, error: " + (cause != null ? cause.getMessage() : null);
        } else if (this instanceof MissingCharacteristicError) {
            str = "Missing the specified characteristic of a service.";
        } else if (this instanceof ErrorCode314) {
            str = "Scanning for an accessory timed out.";
        } else if (this instanceof CodedError315) {
            Throwable cause = getCause();
            // Serializable is the common type of the String message and the Class fallback, so
            // either one can be concatenated below.
            Serializable message;
            if (cause == null || (message = cause.getMessage()) == null) {
                // Without a cause message, report the cause's class instead
                Throwable fallbackCause = getCause();
                message = fallbackCause != null ? fallbackCause.getClass() : null;
            }
            // A Class value prints as "class " followed by its name. With no cause at all, the
            // text ends in "error: null".
            str = "Connecting to an accessory timed out with error: " + message;
        } else if (this instanceof AccessoryReadTimeoutError) {
            str = "Reading from an accessory timed out.";
        } else if (this instanceof ErrorCode326) {
            str = "Bluetooth is currently powered off.";
        } else if (this instanceof ErrorCodeWithValue327) {
            str = "The accessory is disconnected after writing message with id=" + ((ErrorCodeWithValue327) this).getValue();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
