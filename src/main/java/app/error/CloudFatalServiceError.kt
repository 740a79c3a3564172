/*
 * ServerErrorMapper picks this for CLOUD_FATAL_SERVICE_ERROR; it carries code 110 and the report
 * text.
 */
package app.error

class CloudFatalServiceError(override val message: String) : ServerReportedError(110)
