/*
 * Base for payloads: a fixed integer type code plus a byte encoding supplied by the subclass.
 */
package app.codec;

public abstract class Payload {
    public final int typeCode;

    public Payload(int i) {
        this.typeCode = i;
    }

    public abstract byte[] toBytes();
}
