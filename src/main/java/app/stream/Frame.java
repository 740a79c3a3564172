/*
 * An abstract frame record holding the kind, transaction id, sequence number, data type and
 * payload. Subclasses supply encode, which turns these values into a result.
 */
package app.stream;

public abstract class Frame {

    public final FrameKind kind;
    public final int txId;
    public final int seq;
    public final DataType dataType;
    /**
     * The caller's array is stored without copying, so later changes to that array show through
     * getPayload.
     */
    public final byte[] payload;

    public Frame(FrameKind kind, int txId, int seq, DataType dataType, byte[] payload) {
        this.kind = kind;
        this.txId = txId;
        this.seq = seq;
        this.dataType = dataType;
        this.payload = payload;
    }

    public final FrameKind getKind() {
        return this.kind;
    }

    public final int getTxId() {
        return this.txId;
    }

    public final int getSeq() {
        return this.seq;
    }

    public final DataType getDataType() {
        return this.dataType;
    }

    public final byte[] getPayload() {
        return this.payload;
    }
    public abstract Object encode();
}
