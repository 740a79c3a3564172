/*
 * ServerErrorMapper picks this for CLOUD_DEVICE_NOT_FOUND; it carries code 111 and the report
 * text.
 */
package app.error

class CloudDeviceNotFound(override val message: String) : ServerReportedError(111)
