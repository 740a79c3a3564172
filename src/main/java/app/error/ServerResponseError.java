/*
 * Groups server response failures under one error domain and chooses the message by concrete
 * subclass. Subclasses either pass their own code or use the cause constructor, which always uses
 * code 202.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class ServerResponseError extends ErrorDomainException {
    public ServerResponseError(int errorCode) {
        super(errorCode, "SidewalkServerError", null);
    }

    public ServerResponseError(Throwable cause) {
        super(202, "SidewalkServerError", cause);
    }

    @Override
    public final String getMessage() {
        String message;
        if (this instanceof EmptyResponseError) {
            return "The server response is empty.";
        }
        // Decode failures append the cause's message; with no cause, the text ends in "null".
        if (this instanceof ResponseDecodeError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to decode the server response with error: ");
            Throwable cause = getCause();
            builder.append(cause != null ? cause.getMessage() : null);
            message = builder.toString();
        } else {
            if (this instanceof ProtocolError203) {
                return "The session ID is missing from the server response HTTP header.";
            }
            if (this instanceof ProtocolError204) {
                return "Receive unexpected number of HaloCommand from the server.";
            }
            if (this instanceof MissingWirelessDeviceIdError) {
                return "The WirelessDeviceId is missing from the server response.";
            }
            if (this instanceof InvalidSmsnError) {
                return "The SMSN of device from the server response body is invalid.";
            }
            // Any subclass not listed here makes getMessage throw NoWhenBranchMatchedException, so
            // each new subclass needs its own branch.
            if (!(this instanceof InvalidTypeError)) {
                throw new NoWhenBranchMatchedException();
            }
            message = ((InvalidTypeError) this).getUnderlyingMessage();
            // InvalidTypeError uses its underlying message when one is present, and this generic
            // text otherwise.
            if (message == null) {
                return "The server response is invalid.";
            }
        }
        return message;
    }
}
