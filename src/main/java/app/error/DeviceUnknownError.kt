/*
 * ServerErrorMapper picks this for DEVICE_UNKNOWN_ERROR; it carries code 104 and the report text.
 */
package app.error

class DeviceUnknownError(override val message: String) : ServerReportedError(104)
