/*
 * ServerErrorMapper picks this for DEVICE_REQUEST_SUPPORT; it carries code 103 and the report
 * text.
 */
package app.error

class DeviceRequestSupport(override val message: String) : ServerReportedError(103)
