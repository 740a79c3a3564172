/*
 * ServerErrorMapper picks this for DEVICE_FACTORY_RESET; it carries code 102 and the report text.
 */
package app.error

class DeviceFactoryReset(override val message: String) : ServerReportedError(102)
