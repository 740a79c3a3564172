package app.error;

/**
 * A transport decoding error with code 1 that keeps the stream id shown in its message.
 */
public final class InvalidStreamError extends TransportDecodingError {
    public final int streamId;

    public InvalidStreamError(int streamId) {
        super(1);
        this.streamId = streamId;
    }

    public final int getStreamId() {
        return this.streamId;
    }
}
