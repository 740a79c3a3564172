/*
 * Holds a public, mutable byte array, empty at start, that getData returns by reference.
 */
package app.frame;

public final class PayloadBuffer {

    public byte[] data = new byte[0];

    public final byte[] getData() {
        return this.data;
    }
}
