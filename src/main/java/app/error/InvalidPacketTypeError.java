package app.error;

/**
 * A transport decoding error with code 2 that keeps the rejected packet type, which its message
 * prints after the prefix.
 */
public final class InvalidPacketTypeError extends TransportDecodingError {
    public final int packetType;

    public InvalidPacketTypeError(int packetType) {
        super(2);
        this.packetType = packetType;
    }

    public final int getPacketType() {
        return this.packetType;
    }
}
