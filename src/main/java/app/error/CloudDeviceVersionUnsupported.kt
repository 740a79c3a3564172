/*
 * ServerErrorMapper picks this for CLOUD_DEVICE_VERSION_UNSUPPORTED; it carries code 114 and the
 * server text.
 */
package app.error

class CloudDeviceVersionUnsupported(override val message: String) : ServerReportedError(114)
