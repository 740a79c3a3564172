/*
 * Base of the flex destinations (DstUnicast, DstMulticast): key is the destination format
 * (FLEX_KEY_DST_FRMT) and payload the destination address (FLEX_KEY_DST); the array is stored and
 * returned as given, never copied.
 */
package app.solnenex;

public abstract class DeduplicatedFlow {
    public final int key;
    public final byte[] payload;

    public DeduplicatedFlow(int i, byte[] bArr) {
        this.key = i;
        this.payload = bArr;
    }

    public final int getKey() {
        return this.key;
    }

    public final byte[] getPayload() {
        return this.payload;
    }
}
