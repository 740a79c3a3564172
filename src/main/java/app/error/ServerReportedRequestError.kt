/*
 * A RequestingError with code 408, built from the Throwable that block returns at construction.
 */
package app.error

class ServerReportedRequestError(block: () -> Throwable) : RequestingError(408, block())
