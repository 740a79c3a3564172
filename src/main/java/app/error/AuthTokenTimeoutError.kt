package app.error

/**
 * A singleton requesting error with code 404, which isRetryable reports as not retryable.
 */
object AuthTokenTimeoutError : RequestingError(404)
