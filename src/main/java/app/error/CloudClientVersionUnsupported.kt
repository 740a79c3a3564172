/*
 * ServerErrorMapper picks this for CLOUD_CLIENT_VERSION_UNSUPPORTED; it carries code 113 and the
 * server text.
 */
package app.error

class CloudClientVersionUnsupported(override val message: String) : ServerReportedError(113)
