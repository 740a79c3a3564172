/*
 * ServerErrorMapper picks this for CLOUD_CLIENT_FATAL_ERROR; it carries code 108 and the report
 * text.
 */
package app.error

class CloudClientFatalError(override val message: String) : ServerReportedError(108)
