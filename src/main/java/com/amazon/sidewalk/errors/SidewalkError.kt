/*
 * Defines the closed set of failures the Sidewalk SDK reports, each one a Throwable so it can be
 * thrown or handed back as a failure value. Cases with no detail are singleton objects, while
 * cases that carry detail are classes that pass an optional text up to the base constructor, and a
 * few also hold extra fields such as an id or upload counts. The base class keeps that text
 * privately, and its overridden message getter turns every case into fixed wording, splicing in
 * the stored text or fields. Most detail-carrying constructors are internal, so only
 * NotOutOfBoxExperienceMode and InvalidInputError can be built outside the module.
 */
package com.amazon.sidewalk.errors

/**
 * This class is a sealed class containing all the errors that could be returned by
 * Sidewalk Mobile SDK.
 */
@Suppress("StringLiteralDuplication")
sealed class SidewalkError
/**
 * underlyingMessage is stored only in this private property, and Throwable() is called with no
 * arguments. Throwable's own message and cause therefore stay unset, and the text can be read only
 * through the overridden message below. Object cases pass nothing, so their text is null. Each
 * object case is one shared instance, so its stack trace is the one captured when that object was
 * first initialised, not where it was later thrown. Callers can match object cases by identity or
 * with is. Class cases are new instances each time and can only be matched with is.
 */
constructor(
    private val underlyingMessage: String? = null
) : Throwable() {

    // AmazonSidewalkManager

    /**
     * This error indicates that the SDK version used by the application is too old and no longer supported.
     */
    object SdkVersionUnsupported : SidewalkError()

    /**
     * This error indicates that the firmware of the connected device is too old and no longer supported.
     */
    object DeviceVersionUnsupported : SidewalkError()

    /**
     * This error indicates that bluetooth is powered off on the mobile device.
     *
     * Please make sure the Bluetooth is powered on during onboarding.
     *
     *      val bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled()
     */
    object BluetoothPoweredOff : SidewalkError()

    /**
     * This error indicates that the GPS location provider is disabled.
     *
     * Please make sure you turn on the device location on Settings during onboarding.
     */
    object GPSProviderDisabled : SidewalkError()

    /**
     * This error indicates that the network location provider is disabled.
     *
     * Please make sure you turn on the device location on Settings during onboarding.
     */
    object NetworkProviderDisabled : SidewalkError()

    /**
     * This error indicates that the ACCESS_FINE_LOCATION permission is not granted.
     *
     * To address the error please request ACCESS_FINE_LOCATION permission from the user in the application source code.
     */
    object LocationPermissionDenied : SidewalkError()

    // Bluetooth

    /**
     * Missing Bluetooth permission
     *
     * This error indicates the app is not authorized to use the Bluetooth low energy role.
     */
    object BluetoothUnauthorized : SidewalkError()

    /**
     * This error indicates that the mobile device is missing bluetooth support.
     *
     * Sidewalk requires the mobile device to have Bluetooth Low Energy capabilities.
     * Please make sure your mobile phone supports Bluetooth Low Energy during onboarding.
     *
     *      val hasBLE = applicationContext.packageManager.hasSystemFeature(FEATURE_BLUETOOTH_LE)
     */
    object BluetoothUnsupported : SidewalkError()

    /**
     * This error indicates that the bluetooth connection with the device was disconnected.
     */
    object DeviceDisconnected : SidewalkError()

    // Authentication

    /**
     * This error indicates that no auth provider instance exists to provide the auth token.
     */
    object AuthProviderMissing : SidewalkError()

    /**
     * This error indicates that the application could not get the auth token.
     */
    class ObtainAuthTokenError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates that obtaining the auth token timed out.
     */
    object ObtainAuthTokenTimeout : SidewalkError()

    /**
     * This error indicates that the auth token is not valid.
     */
    object Unauthorized : SidewalkError()

    // Device provisioning

    /**
     * This error indicates that the device is registered to a different user.
     * To address the error the device has to be deregistered first.
     */
    object InvalidUser : SidewalkError()

    /**
     * This error indicates that there was an issue with the device.
     * Please reboot the device.
     */
    object RebootDevice : SidewalkError()

    /**
     * This error indicates that there was an issue with the device.
     * Please factory reset the device.
     */
    object FactoryResetDevice : SidewalkError()

    /**
     * This error indicates that there was a fatal issue with the device.
     * Please contact us for support.
     */
    object RequestDeviceSupport : SidewalkError()

    /**
     * This error indicates that the device is not recognized by the Amazon Sidewalk network.
     */
    object UnrecognizedDevice : SidewalkError()

    /**
     * This error indicates that the device that is being onboarded is not in the software Out Of Box Experience mode.
     */
    class NotOutOfBoxExperienceMode(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    // Request

    /**
     * This error indicates an error of the Sidewalk Mobile SDK.
     */
    class SdkError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates an error returned by the device.
     */
    class DeviceError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates a Sidewalk Cloud error.
     */
    class ServerError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates an error returned by the Sidewalk Cloud.
     */
    class HttpError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates a failed network request.
     */
    class NetworkError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    // Device communication

    /**
     * This error indicates a failure of bluetooth communication.
     */
    class BluetoothError internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates that the device was disconnected after a write.
     */
    class DeviceDisconnectedAfterWrite internal constructor(
        val id: Int,
        underlyingMessage: String?
    ) : SidewalkError(underlyingMessage)

    /**
     * This error indicates a failure of decryption.
     */
    class DecryptionFailed internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates that de-registration succeeded on the cloud side but the factory reset of the device failed.
     */
    internal class FactoryResetError internal constructor(
        underlyingMessage: String
    ) : SidewalkError(underlyingMessage)

    /**
     * This error indicates an empty device descriptor is provided.
     */
    object EmptyDeviceDescriptor : SidewalkError()

    /**
     * This error indicates the device is not registered.
     */
    object DeviceNotRegistered : SidewalkError()

    /**
     * This error indicates the connection is busy.
     */
    class ConnectionBusy internal constructor(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * This error indicates there are no device metrics to upload.
     */
    object NoMetricsToUpload : SidewalkError()

    /**
     * This error indicates that uploading one or more device metrics failed.
     * If [failed] == [total], then the upload failed completely, otherwise it partially failed.
     */
    class FailedToUploadDeviceMetrics internal constructor(
        val failed: Int,
        val total: Int,
        val errors: List<Throwable>
    ) : SidewalkError()

    /**
     * This error indicates that the device is not supported. Possible reasons includes hardware limitations or any other issues.
     */
    object DeviceUnsupported : SidewalkError()

    /**
     * This error indicates the input provided is not supported by the operation.
     */
    class InvalidInputError @JvmOverloads constructor(
        underlyingMessage: String? = null
    ) : SidewalkError(underlyingMessage)

    /**
     * This error indicates the requested command is denied due to there is an ongoing reset request.
     * Sidewalk Mobile SDK has reset the device successfully. No further action is required.
     */
    object CommandDeniedDeviceReset : SidewalkError()

    // A when expression over the sealed hierarchy with no else branch, so the compiler requires
    // one branch per subclass. Adding a new error without a branch here will not compile. Some
    // branches insert underlyingMessage directly, and Kotlin string templates render null as the
    // text null. For example, SdkError(null) gives "Amazon Sidewalk Mobile SDK error: null". Other
    // branches use ?: "unknown", so BluetoothError(null) gives "Device bluetooth returned error:
    // unknown". FailedToUploadDeviceMetrics(2, 5, list) gives "Failed to upload 2 out of 5
    // expected metrics…", followed by the list's toString of each Throwable.
    override val message: String
        get() = when (this) {
            // Amazon Sidewalk Manager
            is SdkVersionUnsupported -> {
                "The Amazon Sidewalk Mobile SDK version is too old and" +
                    " is no longer supported by Amazon Sidewalk."
            }
            is DeviceVersionUnsupported -> {
                "The connected device firmware is too old and is no longer supported by Amazon Sidewalk."
            }
            is BluetoothPoweredOff -> {
                "Bluetooth is currently powered off."
            }
            is GPSProviderDisabled -> {
                "GPS location provider is disabled."
            }
            is NetworkProviderDisabled -> {
                "Network location provider is disabled."
            }
            is LocationPermissionDenied -> {
                "ACCESS_FINE_LOCATION permission is not granted."
            }
            // Bluetooth errors
            is BluetoothUnauthorized -> {
                "The application isn’t authorized to use the Bluetooth low energy role."
            }
            is BluetoothUnsupported -> {
                "This mobile device doesn't support the Bluetooth low energy central or client role."
            }
            is DeviceDisconnected -> {
                "The bluetooth connection with the Amazon Sidewalk device was disconnected."
            }
            // Authentication
            is AuthProviderMissing -> {
                "The SidewalkAuthProviding instance that provides the auth token does not exist."
            }
            is ObtainAuthTokenError -> {
                "Failed to obtain the auth token with error: $underlyingMessage"
            }
            is ObtainAuthTokenTimeout -> {
                "Failed to obtain the auth token timed out."
            }
            is Unauthorized -> {
                "The auth token is not valid."
            }
            // Device provisioning
            is InvalidUser -> {
                "The Amazon Sidewalk device is registered to a different user. " +
                    "Please deregister the device first."
            }
            is RebootDevice -> {
                "There is an issue with the Amazon Sidewalk device. Please reboot the Amazon Sidewalk device."
            }
            is FactoryResetDevice -> {
                "There is an issue with the Amazon Sidewalk device. Please factory reset the Amazon Sidewalk device."
            }
            is RequestDeviceSupport -> {
                "There is a fatal issue with the Amazon Sidewalk device. Please contact us for help."
            }
            is UnrecognizedDevice -> {
                "The Amazon Sidewalk device provided is not recognized by the Amazon Sidewalk network."
            }
            is NotOutOfBoxExperienceMode -> {
                "Device is not in out-of-box experience mode, error: $underlyingMessage"
            }
            // Request
            is SdkError -> {
                "Amazon Sidewalk Mobile SDK error: $underlyingMessage"
            }
            is DeviceError -> {
                "Amazon Sidewalk device returned error: $underlyingMessage"
            }
            is ServerError -> {
                "Amazon Sidewalk cloud error: $underlyingMessage"
            }
            is HttpError -> {
                "Amazon Sidewalk cloud returned error: $underlyingMessage"
            }
            is NetworkError -> {
                "Network request failed with error: $underlyingMessage"
            }
            // Device communication
            is BluetoothError -> {
                "Device bluetooth returned error: ${underlyingMessage ?: "unknown"}"
            }
            is DeviceDisconnectedAfterWrite -> {
                "The accessory is disconnected after write error: ${underlyingMessage ?: "unknown"}"
            }
            is DecryptionFailed -> {
                "Decryption failed, error: ${underlyingMessage ?: "unknown"}"
            }
            is FactoryResetError -> {
                "De-register succeed on the cloud but failed to reset Amazon Sidewalk device, " +
                    "error: ${underlyingMessage ?: "unknown"}"
            }
            is EmptyDeviceDescriptor -> {
                "The device descriptor provided is empty."
            }
            is DeviceNotRegistered -> {
                "The Amazon Sidewalk device is not registered."
            }
            is ConnectionBusy -> {
                "Connection is busy, error: : ${underlyingMessage ?: "unknown"}"
            }
            // Metrics
            is NoMetricsToUpload -> {
                "No metrics to upload from Amazon Sidewalk device."
            }
            is FailedToUploadDeviceMetrics -> {
                "Failed to upload $failed out of $total expected metrics " +
                    "to Amazon Sidewalk Metrics Service with error: $errors"
            }
            is DeviceUnsupported -> {
                "The Amazon Sidewalk device is not supported for the operation. " +
                    "Possible reasons include hardware limitation or other issues."
            }
            // Input error
            is InvalidInputError -> {
                "The input provided via public interface is not supported by the operation, " +
                    "error: ${underlyingMessage ?: "unknown"}"
            }
            // Other
            is CommandDeniedDeviceReset -> {
                "The command has been denied due to device pending reset. Amazon Sidewalk Mobile SDK" +
                    " has successfully reset the device."
            }
        }
}
