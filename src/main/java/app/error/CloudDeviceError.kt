/*
 * ServerErrorMapper picks this for CLOUD_DEVICE_ERROR; it carries code 105 and the report text.
 */
package app.error

class CloudDeviceError(override val message: String) : ServerReportedError(105)
