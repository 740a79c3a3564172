/*
 * ServerErrorMapper picks this for CLOUD_INVALID_USER; it carries code 112 and the report text.
 */
package app.error

class CloudInvalidUser(override val message: String) : ServerReportedError(112)
