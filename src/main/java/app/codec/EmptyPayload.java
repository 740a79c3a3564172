/*
 * Payload with type code 0 whose encoded form is a new zero-length byte array on every call.
 */
package app.codec;

public final class EmptyPayload extends Payload {
    public static final EmptyPayload INSTANCE = new EmptyPayload();

    public EmptyPayload() {
        super(0);
    }

    @Override
    public final byte[] toBytes() {
        return new byte[0];
    }
}
