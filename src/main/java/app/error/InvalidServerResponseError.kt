/*
 * A RequestingError with code 401, built from the ServerResponseError that block yields at
 * construction.
 */
package app.error

class InvalidServerResponseError(block : () -> ServerResponseError) : RequestingError(401, block())
