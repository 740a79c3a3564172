/*
 * Shared server response error that carries code 204 and nothing else.
 */
package app.error

object ProtocolError204 : ServerResponseError(204)
