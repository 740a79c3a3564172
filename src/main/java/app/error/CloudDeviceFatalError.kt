/*
 * ServerErrorMapper picks this for CLOUD_DEVICE_FATAL_ERROR; it carries code 106 and the report
 * text.
 */
package app.error

class CloudDeviceFatalError(override val message: String) : ServerReportedError(106)
