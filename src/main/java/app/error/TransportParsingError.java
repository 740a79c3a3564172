/*
 * Base for transport parsing errors. Subclasses pass only a numeric code, and this class supplies
 * the fixed domain string and a null cause to ErrorDomainException. The text is not stored; each
 * getMessage call rebuilds it from the fields of the concrete subclass.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class TransportParsingError extends ErrorDomainException {
    public TransportParsingError(int code) {
        super(code, "TransportV3ParsingErrorDomain", null);
    }

    /**
     * Picks the text with an instanceof chain over the four known subclasses. Any other subclass
     * reaches the else branch, so getMessage throws NoWhenBranchMatchedException. Example:
     * TransactionLengthError(300, 200) yields "Packet length 300 must not be larger than
     * transaction length 200."
     */
    @Override
    public final String getMessage() {
        String str;
        if (this instanceof InvalidMagicWordError) {
            str = "Invalid transport magic word " + ((InvalidMagicWordError) this).getIndex() + ", expected 0x03FE.";
        } else if (this instanceof UnsupportedVersionError) {
            UnsupportedVersionError unsupportedVersionError = (UnsupportedVersionError) this;
            str = "Unsupported transport version " + unsupportedVersionError.getMajor() + '.' + unsupportedVersionError.getMinor() + '.';
        } else if (this instanceof FragmentLengthError) {
            str = "Packet fragment length must be positive: " + ((FragmentLengthError) this).getFragmentLength() + '.';
        } else if (this instanceof TransactionLengthError) {
            TransactionLengthError transactionLengthError = (TransactionLengthError) this;
            str = "Packet length " + transactionLengthError.getPacketLength() + " must not be larger than transaction length " + transactionLengthError.getTransactionLength() + '.';
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
