package app.error;

/**
 * A link-layer error carrying the repeated sequence number, which LinkLayerError's message prints
 * after its fixed prefix.
 */
public final class DuplicateSequenceNumberError extends LinkLayerError {
    public final int sequenceNumber;

    public DuplicateSequenceNumberError(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public final int getSequenceNumber() {
        return this.sequenceNumber;
    }
}
