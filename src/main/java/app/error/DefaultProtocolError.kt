/*
 * Shared server response error with code 201. INSTANCE is annotated as never null.
 */
package app.error

object DefaultProtocolError : ServerResponseError(201)
