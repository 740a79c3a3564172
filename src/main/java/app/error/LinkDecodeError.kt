/*
 * Calls block at construction and passes the Throwable it returns into LinkLayerError.
 */
package app.error

class LinkDecodeError(block: () -> Throwable) : LinkLayerError(block())
