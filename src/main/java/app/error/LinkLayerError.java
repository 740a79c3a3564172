/*
 * The base for link-layer failures: missing keys, failed encode, decode or decrypt, and repeated
 * sequence numbers. getMessage builds one message per subclass.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class LinkLayerError extends Throwable {
    /**
     * The class keeps its own cause field, which getCause returns and which the no-argument
     * constructor leaves null.
     */
    public final Throwable cause;

    public LinkLayerError() {
        super((Throwable) null);
        this.cause = null;
    }

    public LinkLayerError(Throwable cause) {
        super(cause);
        this.cause = cause;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    @Override
    public final String getMessage() {
        String message;
        // Example: a SolneNexNotFoundError with key 7 yields "No SolneNex found: 7".
        if (this instanceof SolneNexNotFoundError) {
            StringBuilder builder = new StringBuilder();
            builder.append("No SolneNex found: ");
            builder.append(((SolneNexNotFoundError) this).getSolneNex());
            message = builder.toString();
        } else if (this instanceof LinkEncodeError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Encode failed: ");
            builder.append(this.cause);
            message = builder.toString();
        } else if (this instanceof LinkDecodeError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Decode failed: ");
            builder.append(this.cause);
            message = builder.toString();
        } else if (this instanceof LinkDecryptError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Decrypt failed: ");
            builder.append(this.cause);
            message = builder.toString();
        } else {
            // Unlisted subclasses throw NoWhenBranchMatchedException.
            if (!(this instanceof DuplicateSequenceNumberError)) {
                throw new NoWhenBranchMatchedException();
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Duplicate link layer sequence number: ");
            builder.append(((DuplicateSequenceNumberError) this).getSequenceNumber());
            message = builder.toString();
        }
        return message;
    }
}
