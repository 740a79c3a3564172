/*
 * Type-1 payload holding a payload type and a length, which toBytes writes in order with
 * BitWriter.writeByte and then caches.
 */
package app.codec;

import app.frame.BitWriter;
import app.frame.PayloadBuffer;

public final class EncodedPayload extends Payload {
    public byte[] cachedBytes;
    public final int payloadType;
    public final int length;

    public EncodedPayload(int payloadType, int length) {
        super(1);
        this.payloadType = payloadType;
        this.length = length;
    }

    @Override
    public final byte[] toBytes() {
        byte[] bytes;
        // On later calls the cached array is returned, so every caller shares the same array and
        // encoding runs only once.
        if ((bytes = this.cachedBytes) != null) {
            return bytes;
        }
        PayloadBuffer buffer = new PayloadBuffer();
        BitWriter writer = new BitWriter(buffer);
        writer.writeByte(payloadType);
        writer.writeByte(length);
        // The buffer's data array is stored as the cache and also returned.
        return this.cachedBytes = buffer.data;
    }
}
