/*
 * Calls block at construction and passes the Throwable it returns into LinkLayerError.
 */
package app.error

class LinkEncodeError(block: () -> Throwable) : LinkLayerError(block())
