/*
 * Transport parsing error with code 5 that records a packet length and the smaller transaction
 * length it exceeded. TransportParsingError.getMessage reads both getters to build its text.
 */
package app.error;

public final class TransactionLengthError extends TransportParsingError {
    public final int packetLength;
    public final int transactionLength;

    public TransactionLengthError(int packetLength, int transactionLength) {
        super(5);
        this.packetLength = packetLength;
        this.transactionLength = transactionLength;
    }

    public final int getPacketLength() {
        return this.packetLength;
    }

    public final int getTransactionLength() {
        return this.transactionLength;
    }
}
