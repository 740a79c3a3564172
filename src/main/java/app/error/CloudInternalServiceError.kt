/*
 * ServerErrorMapper picks this for CLOUD_INTERNAL_SERVICE_ERROR; it carries code 109 and the
 * report text.
 */
package app.error

class CloudInternalServiceError(override val message: String) : ServerReportedError(109)
