/*
 * Turns the string code of an ErrorReport into one concrete ServerReportedError subtype,
 * passing the report's message through unchanged. Each subtype fixes its own numeric code, so the
 * string code decides both the class and the number callers see.
 */
package app.error

import com.amazon.sidewalk.internal.api.ErrorReport

// Maps the code of a server error report to the matching error type.
abstract class ServerErrorMapper {

  /**
   * The companion object lets callers use fromErrorReport without an instance, since the class is
   * abstract.
   */
  companion object{
    /**
     * The match is exact and case-sensitive. For example, "CLOUD_DEVICE_ERROR" gives
     * CloudDeviceError, which carries code 105. Any other string, including a lower-case spelling,
     * falls to UndefinedServerError with code 100. That fallback's message records both the
     * unknown code and the original message, so nothing from the report is lost.
     */
    fun fromErrorReport(errorReport: ErrorReport): ServerReportedError =
      when (errorReport.code){
        "CLOUD_CLIENT_FATAL_ERROR" -> CloudClientFatalError(
          errorReport.message
        )
        "CLOUD_CLIENT_ERROR" -> CloudClientError(
          errorReport.message
        )
        "CLOUD_DEVICE_VERSION_UNSUPPORTED" -> CloudDeviceVersionUnsupported(
          errorReport.message
        )
        "CLOUD_DEVICE_NOT_FOUND" -> CloudDeviceNotFound(
          errorReport.message
        )
        "CLOUD_DEVICE_ERROR" -> CloudDeviceError(
          errorReport.message
        )
        "CLOUD_INVALID_USER" -> CloudInvalidUser(
          errorReport.message
        )
        "CLOUD_CLIENT_VERSION_UNSUPPORTED" -> CloudClientVersionUnsupported(
          errorReport.message
        )
        "CLOUD_FATAL_SERVICE_ERROR" -> CloudFatalServiceError(
          errorReport.message
        )
        "DEVICE_REBOOT_DEVICE" -> DeviceRebootDevice(
          errorReport.message
        )
        "CLOUD_DEVICE_FATAL_ERROR" -> CloudDeviceFatalError(
          errorReport.message
        )
        "DEVICE_REQUEST_SUPPORT" -> DeviceRequestSupport(
          errorReport.message
        )
        "DEVICE_FACTORY_RESET" -> DeviceFactoryReset(
          errorReport.message
        )
        "CLOUD_INTERNAL_SERVICE_ERROR" -> CloudInternalServiceError(
          errorReport.message
        )
        "DEVICE_UNKNOWN_ERROR" -> DeviceUnknownError(
          errorReport.message
        )
        else -> UndefinedServerError("Undefined Server Reported Error with code=${errorReport.code}, message=${errorReport.message}")
      }

  }
}
