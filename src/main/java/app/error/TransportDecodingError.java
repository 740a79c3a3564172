package app.error;

import kotlin.NoWhenBranchMatchedException;

/**
 * Transport decoding failures share one error domain; the message names the rejected stream id or
 * packet type.
 */
public abstract class TransportDecodingError extends ErrorDomainException {
    public TransportDecodingError(int errorCode) {
        super(errorCode, "TransportDecodingErrorDomain", null);
    }

    @Override
    public final String getMessage() {
        if (this instanceof InvalidStreamError) {
            return "Invalid stream: " + ((InvalidStreamError) this).getStreamId();
        }
        if (!(this instanceof InvalidPacketTypeError)) {
            throw new NoWhenBranchMatchedException();
        }
        // Example: an InvalidPacketTypeError with type 9 yields "Invalid packet type 9". Any other
        // subclass throws NoWhenBranchMatchedException.
        return "Invalid packet type " + ((InvalidPacketTypeError) this).getPacketType();
    }
}
