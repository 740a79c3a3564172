/*
 * Type-1 payload holding two ints, which toBytes writes in order with BitWriter.writeByte and then
 * caches.
 */
package app.codec;

import app.frame.BitWriter;
import app.frame.PayloadBuffer;

public final class EncodedPayload extends Payload {
    public byte[] cachedBytes;
    public final int first;
    public final int second;

    public EncodedPayload(int i, int i2) {
        super(1);
        this.first = i;
        this.second = i2;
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
        writer.writeByte(first);
        writer.writeByte(second);
        // The buffer's data array is stored as the cache and also returned.
        return this.cachedBytes = buffer.data;
    }
}
