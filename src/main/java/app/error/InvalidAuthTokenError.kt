package app.error

/**
 * A singleton requesting error with code 405, which isRetryable treats as retryable.
 */
object InvalidAuthTokenError : RequestingError(405)
