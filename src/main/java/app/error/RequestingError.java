/*
 * Request-stage errors share one error domain. Each subclass is classed as retryable or not, and
 * gets a message naming the stage that failed. Both methods branch on the concrete subclass and
 * throw NoWhenBranchMatchedException for any subclass they do not list.
 */
package app.error;

import kotlin.NoWhenBranchMatchedException;

public abstract class RequestingError extends ErrorDomainException {
    public RequestingError(int errorCode) {
        super(errorCode, "SidewalkRequestingError", null);
    }

    public RequestingError(int errorCode, Throwable cause) {
        super(errorCode, "SidewalkRequestingError", cause);
    }

    /**
     * Network errors, auth token fetch failures and invalid auth tokens are retryable. HTTP
     * errors, server-reported errors, invalid responses and token timeouts are not. Example:
     * AuthTokenTimeoutError returns false here, and its message is "Obtain auth token timed out.".
     */
    public final boolean isRetryable() {

        if (this instanceof NetworkRequestError || this instanceof AuthTokenRetrievalError
                || this instanceof InvalidAuthTokenError) {
            return true;
        }
        if (this instanceof ServerErrorWrapper) {
            return false;
        }
        if (this instanceof InvalidServerResponseError) {
            return false;
        }
        if (this instanceof AuthTokenTimeoutError) {

            return false;
        }

        if (this instanceof ServerReportedRequestError) {
            return false;
        }
        throw new NoWhenBranchMatchedException();

    }

    @Override
    public final String getMessage() {
        String message;
        // Most branches append the cause's message, which produces the text "null" when there is
        // no cause.
        if (this instanceof InvalidServerResponseError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Invalid server response with error: ");
            Throwable cause = getCause();
            builder.append(cause != null ? cause.getMessage() : null);
            message = builder.toString();
        } else if (this instanceof AuthTokenRetrievalError) {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to obtain an auth token with error: ");
            Throwable cause = getCause();
            builder.append(cause != null ? cause.getMessage() : null);
            message = builder.toString();
        } else if (this instanceof AuthTokenTimeoutError) {
            return "Obtain auth token timed out.";
        } else {
            if (this instanceof InvalidAuthTokenError) {
                return "The auth token is not valid.";
            }
            if (this instanceof NetworkRequestError) {
                StringBuilder builder = new StringBuilder();
                builder.append("Download request failed with network error: ");
                Throwable cause = getCause();
                builder.append(cause != null ? cause.getMessage() : null);
                message = builder.toString();
            } else if (this instanceof ServerErrorWrapper) {
                StringBuilder builder = new StringBuilder();
                builder.append("Download request failed with HTTP error: ");
                // This branch reads the wrapped server error's message instead of the cause.
                builder.append(((ServerErrorWrapper) this).getServerError().getMessage());
                message = builder.toString();
            } else {
                // Unlisted subclasses throw here, just as they do in isRetryable.
                if (!(this instanceof ServerReportedRequestError)) {
                    throw new NoWhenBranchMatchedException();
                }
                StringBuilder builder = new StringBuilder();
                builder.append("Download request failed with server reported error: ");
                Throwable cause = getCause();
                builder.append(cause != null ? cause.getMessage() : null);
                message = builder.toString();
            }
        }
        return message;
    }

}
