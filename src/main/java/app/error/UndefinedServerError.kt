/*
 * The fallback ServerReportedError, with code 100, for report codes that ServerErrorMapper
 * does not recognise.
 */
package app.error

class UndefinedServerError(override val message: String) : ServerReportedError(100)
