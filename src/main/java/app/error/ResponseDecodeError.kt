/*
 * ServerResponseError constructed from the Throwable the block returns, evaluated once.
 */
package app.error

class ResponseDecodeError(block: () -> Throwable) : ServerResponseError(block())
