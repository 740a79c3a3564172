/*
 * A RequestingError with code 406 that passes the given cause straight to its base.
 */
package app.error

class NetworkRequestError(cause: Throwable) : RequestingError(406, cause)
