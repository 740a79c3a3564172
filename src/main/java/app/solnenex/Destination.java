/*
 * Base that pairs an int key with a byte array payload; the array is stored and returned as given,
 * never copied. The flex destinations use it: key is the destination format, payload the address.
 */
package app.solnenex;

public abstract class Destination {
    public final int key;
    public final byte[] payload;

    public Destination(int i, byte[] bArr) {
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
