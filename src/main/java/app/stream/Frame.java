/*
 * An abstract frame record holding the kind, transaction id, frame indicator, data type and
 * payload. Subclasses supply parse, which turns these values into a result.
 */
package app.stream;

public abstract class Frame {

    public final FrameKind kind;
    public final int txId;
    public final int frameIndicator;
    public final DataType dataType;
    /**
     * The caller's array is stored without copying, so later changes to that array show through
     * getPayload.
     */
    public final byte[] payload;

    public Frame(FrameKind kind, int txId, int frameIndicator, DataType dataType, byte[] payload) {
        this.kind = kind;
        this.txId = txId;
        this.frameIndicator = frameIndicator;
        this.dataType = dataType;
        this.payload = payload;
    }

    public final FrameKind getKind() {
        return this.kind;
    }

    public final int getTxId() {
        return this.txId;
    }

    public final int getFrameIndicator() {
        return this.frameIndicator;
    }

    public final DataType getDataType() {
        return this.dataType;
    }

    public final byte[] getPayload() {
        return this.payload;
    }
    public abstract Object parse();
}
