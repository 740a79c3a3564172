/*
 * Holds a public, mutable byte array, empty at start, that getData returns by reference; write
 * appends bytes to it.
 */
package app.frame;

import java.util.Arrays;

public final class PayloadBuffer {

    public byte[] data = new byte[0];

    public final byte[] getData() {
        return this.data;
    }

    public final void write(byte[] bytes) {
        byte[] joined = Arrays.copyOf(this.data, this.data.length + bytes.length);
        System.arraycopy(bytes, 0, joined, this.data.length, bytes.length);
        this.data = joined;
    }
}
