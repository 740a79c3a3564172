/*
 * ServerErrorMapper picks this for CLOUD_CLIENT_ERROR; it carries code 107 and the report text.
 */
package app.error

class CloudClientError(override val message: String) : ServerReportedError(107)
