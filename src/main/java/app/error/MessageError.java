/*
 * Base for message errors. It keeps its own cause field and returns it from getCause. getMessage
 * picks the text by subclass and throws NoWhenBranchMatchedException for any other subclass.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class MessageError extends Throwable {
    public final Throwable cause;

    public MessageError() {
        super((Throwable) null);
        this.cause = null;
    }

    public MessageError(Throwable cause) {
        super(cause);
        this.cause = cause;
    }

    @Override // java.lang.Throwable
    public final Throwable getCause() {
        return this.cause;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        String str;
        if (this instanceof MessageDecodeError) {
            // Concatenates the cause object itself, so its toString appears, or "null" when the
            // error was built without a cause.
            str = "Decode failed: " + this.cause;
        } else if (this instanceof DuplicateMessageSequenceError) {
            DuplicateMessageSequenceError duplicateError = (DuplicateMessageSequenceError) this;
            // Builds the text from getCode and from the getCode value of the Operation that
            // getOperationCode returns.
            str = "Duplicate sequence number: " + duplicateError.getCode() + " and operationCode: " + duplicateError.getOperationCode().getCode();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
