/*
 * ServerErrorMapper picks this for DEVICE_REBOOT_DEVICE; it carries code 101 and the report text.
 */
package app.error

class DeviceRebootDevice(override val message: String) : ServerReportedError(101)
