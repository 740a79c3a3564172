/*
 * Converts the app's internal exception types into SidewalkError values for callers, and wraps raw
 * throwables into RequestingException or AccessoryException so they can be converted the same way.
 * Throwable.toSidewalkError is the entry point: it picks a branch by exception family and, for
 * failure wrappers, unwraps the cause and hands it to the narrower overloads for
 * RequestingException, AccessoryException and MetricsGatheringException. Those overloads take an
 * optional message that wins over the exception's own message, so an outer message survives the
 * unwrapping. The file also holds small helpers for app name and version, SMSN checks and
 * formatting, and an auth token fetch bounded by a timeout.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.JsonParseException
import java.io.EOFException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import app.error.AccessoryError as AccessoryException
import app.error.AuthTokenTimeoutError as AuthTokenProviderTimeoutException
import app.error.AuthTokenRetrievalError as AuthTokenRetrievalException
import app.error.BluetoothPoweredOffError as BluetoothPoweredOffException
import app.error.CodedError303 as BluetoothSetupException
import app.error.ResponseDecodeError as CausedProtocolError
import app.error.CoverageTestException as CoverageTestFailureException
import app.error.ServerErrorWrapper as DefaultHttpException
import app.error.EmptyResponseError
import app.error.DeregisterFlowError as DeregisterFailureException
import app.error.CodedError315 as DeviceBleConnectionTimeoutException
import app.error.DeregisterStepError0 as SmsnLookupException
import app.error.CodedError306 as DeviceConnectedForegroundNotStartedException
import app.error.SecureConnectStepError18 as DeviceDecryptionException
import app.error.ErrorCodeWithValue327 as DeviceDisconnectedAfterWriteException
import app.error.ErrorCode301 as DeviceDisconnectedException
import app.error.UnregisteredDeviceError as DeviceNotRegisteredException
import app.error.DeviceOperationError as DeviceOperationFailureException
import app.error.NetworkRequestError as HttpNetworkException
import app.error.ServerReportedRequestError as HttpProtocolErrorException
import app.error.InvalidServerResponseError as HttpUnhandledErrorException
import app.error.InvalidAuthTokenError as InvalidTokenException
import app.error.MetricsError as MetricsGatheringException
import app.error.MetricsNoConnectionError as MetricsNoConnectionException
import app.error.NoMetricsError as MetricsNoUploadException
import app.error.MetricsUploadError as MetricsUploadFailedException
import app.error.SecureConnectStepError20 as PolicyValidationFailedException
import app.error.PowerOptimizedScanUnsupportedError as PowerOptimizedScanUnsupportedException
import app.error.ReportTimeout
import app.error.NotRegistered
import app.error.InputUnsupported
import app.error.DeviceStatusError
import app.error.DeviceUnsupported
import app.error.TestInProgress
import app.error.Disconnected
import app.error.RegisterFlowError as RegisterFailureException
import app.error.RequestingError as RequestingException
import app.error.ScanError as ScanException
import app.error.SecureConnectionError as SecureChannelFailureException
import app.error.ServerReportedError as ServerReportedException
import app.error.DeregisterStepError2 as SidewalkInternalErrorException
import app.error.UploadInProgressError as UploadInProgressException
import app.error.MetricsWriteError
import app.error.MetricsReadError

fun Throwable.toSidewalkError(): SidewalkError {
    // This local shadows the property, so the outer exception's message is what the branches pass
    // down, and a cause's own message is used only when this one is null.
    val message = message

    return when (this) {
        is DeviceOperationFailureException -> {
            // An AccessoryException cause is mapped by its own type but keeps the outer message,
            // for example a disconnect cause still becomes DeviceDisconnected; any other cause
            // becomes a plain SdkError.
            if (cause is AccessoryException) {
                (cause as AccessoryException).toSidewalkError(message)
            } else {
                SidewalkError.SdkError(message)
            }
        }

        is RegisterFailureException -> {
            // Register failures report their own message, and that text is passed
            // on to whichever cause overload applies.
            val message = this.message
            when (val cause = cause) {
                is RequestingException -> cause.toSidewalkError(message)
                is AccessoryException -> cause.toSidewalkError(message)
                else -> SidewalkError.SdkError(message)
            }
        }

        is DeregisterFailureException -> {
            // The subtype checks must come before else, because every remaining deregister failure
            // becomes FactoryResetError.
            when (this) {
                is SidewalkInternalErrorException -> {
                    // Assumes the internal-error subtype always wraps a RequestingException; any
                    // other cause makes this cast throw ClassCastException.
                    val requestingException = this.cause as RequestingException
                    requestingException.toSidewalkError(message)
                }

                is SmsnLookupException -> {
                    SidewalkError.InvalidInputError(message)
                }

                else -> {
                    SidewalkError.FactoryResetError(this.message)
                }
            }
        }

        is MetricsGatheringException -> {
            when (this) {
                is DeviceNotRegisteredException -> SidewalkError.DeviceNotRegistered
                is MetricsNoConnectionException -> SidewalkError.DeviceDisconnected
                is UploadInProgressException -> SidewalkError.ConnectionBusy(message)
                is MetricsNoUploadException -> SidewalkError.NoMetricsToUpload
                is MetricsUploadFailedException -> SidewalkError.FailedToUploadDeviceMetrics(status, subCode, errors)
                is MetricsWriteError, is MetricsReadError -> toSidewalkError(null)
                else -> SidewalkError.SdkError(message)
            }
        }

        is CoverageTestFailureException -> {
            // There is no else branch, so this when depends on the listed objects and the one
            // class being every subtype; a new subtype needs a branch here or the build fails.
            when (this) {
                Disconnected -> SidewalkError.DeviceDisconnected
                NotRegistered -> SidewalkError.DeviceNotRegistered
                DeviceUnsupported -> SidewalkError.DeviceUnsupported
                TestInProgress -> SidewalkError.ConnectionBusy(message)
                ReportTimeout -> SidewalkError.DeviceError(message)
                InputUnsupported -> SidewalkError.InvalidInputError()
                is DeviceStatusError -> SidewalkError.DeviceError(message)
            }
        }

        is SecureChannelFailureException -> {
            // Copying cause into a local val lets the smart casts in the branches below work on
            // it.
            val cause = cause
            // Checks on this exception's own type run before checks on its cause, so a decryption
            // failure maps to DecryptionFailed whatever it wraps.
            when {
                this is DeviceDecryptionException -> SidewalkError.DecryptionFailed(message)
                // A policy validation failure becomes InvalidInputError only when its cause is
                // IllegalArgumentException; otherwise it falls through to the cause checks below.
                this is PolicyValidationFailedException && cause is IllegalArgumentException -> SidewalkError.InvalidInputError(message)
                cause is RequestingException -> cause.toSidewalkError(message)
                cause is AccessoryException -> cause.toSidewalkError(message)
                cause is RegisterFailureException -> {
                    // Unwraps two levels. For example, a null-message secure channel failure
                    // around a register failure around an HttpNetworkException becomes
                    // NetworkError carrying the register failure's message.
                    val resolvedMessage = message ?: cause.message
                    when (val registerCause = cause.cause) {
                        is RequestingException -> registerCause.toSidewalkError(resolvedMessage)
                        is AccessoryException -> registerCause.toSidewalkError(resolvedMessage)
                        else -> SidewalkError.SdkError(resolvedMessage)
                    }
                }

                cause is MetricsGatheringException -> cause.toSidewalkError(message)
                cause is SidewalkError -> cause
                else -> SidewalkError.SdkError(message)
            }
        }

        is MetricsGatheringException -> toSidewalkError(null)

        is RequestingException -> toSidewalkError(null)
        is AccessoryException -> toSidewalkError(message)
        is ScanException -> {
            // Scan failures that are neither powered-off nor unsupported become a generic
            // BluetoothError with this exception's message.
            when (this) {
                is BluetoothPoweredOffException -> SidewalkError.BluetoothPoweredOff
                is PowerOptimizedScanUnsupportedException -> SidewalkError.DeviceVersionUnsupported
                else -> SidewalkError.BluetoothError(message)
            }
        }

        is ServerReportedException -> toSidewalkError(null)

        is SidewalkError -> this
        else -> SidewalkError.SdkError(message)
    }
}

/**
 * A non-null message argument replaces this exception's own message; a SidewalkError cause is
 * returned unchanged and ignores both messages.
 */
internal fun MetricsGatheringException.toSidewalkError(message: String? = null): SidewalkError {
    val causeMessage = message ?: this.message
    return when (cause) {
        is RequestingException -> (cause as RequestingException).toSidewalkError(causeMessage)
        is AccessoryException -> (cause as AccessoryException).toSidewalkError(causeMessage)
        is SidewalkError -> cause as SidewalkError
        else -> SidewalkError.SdkError(causeMessage)
    }
}

/**
 * The result of message ?: this.message is bound to it, and some branches drop it, such as
 * Unauthorized and ObtainAuthTokenTimeout. Every RequestingException subtype is listed; the
 * class isn't sealed, so anything else throws NoWhenBranchMatchedException. Protocol errors hand off to the ServerReportedException held as their
 * cause.
 */
internal fun RequestingException.toSidewalkError(message: String? = null): SidewalkError = (message ?: this.message).let {
    when (this) {
        is DefaultHttpException -> SidewalkError.HttpError(it)
        is HttpNetworkException -> SidewalkError.NetworkError(it)
        is InvalidTokenException -> SidewalkError.Unauthorized
        is AuthTokenRetrievalException -> SidewalkError.ObtainAuthTokenError(it)
        is AuthTokenProviderTimeoutException -> SidewalkError.ObtainAuthTokenTimeout
        is HttpUnhandledErrorException -> SidewalkError.ServerError(it)
        is HttpProtocolErrorException -> (cause as ServerReportedException).toSidewalkError(it)
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Any accessory failure not listed becomes DeviceError with the resolved message.
 */
internal fun AccessoryException.toSidewalkError(message: String? = null): SidewalkError = (message ?: this.message).let {
    when (this) {
        is DeviceDisconnectedException -> SidewalkError.DeviceDisconnected
        is DeviceConnectedForegroundNotStartedException -> SidewalkError.NotOutOfBoxExperienceMode(it)
        is DeviceBleConnectionTimeoutException -> SidewalkError.BluetoothError(it)
        is BluetoothSetupException -> {
            // Relies on BluetoothSetupException wrapping a ScanException, which toAccessoryError
            // guarantees. The cause's own message is used only when no message was resolved.
            when (val cause = cause as ScanException) {
                is BluetoothPoweredOffException -> SidewalkError.BluetoothPoweredOff
                is PowerOptimizedScanUnsupportedException -> SidewalkError.DeviceVersionUnsupported
                else -> SidewalkError.BluetoothError(it ?: cause.message)
            }
        }
        is DeviceDisconnectedAfterWriteException -> SidewalkError.DeviceDisconnectedAfterWrite(value, it)
        else -> SidewalkError.DeviceError(it)
    }
}

/**
 * Passing an existing RequestingException through unchanged means wrapping twice gives the same
 * result. End-of-stream and JSON or state errors count as protocol failures, and anything else
 * counts as a network failure.
 */
internal fun Throwable.toRequestError(): RequestingException = when (val e = this) {
    is RequestingException -> e
    is EOFException -> HttpUnhandledErrorException { EmptyResponseError.INSTANCE }
    is JsonParseException, is IllegalStateException -> HttpUnhandledErrorException { CausedProtocolError { e } }
    else -> HttpNetworkException(e)
}

/**
 * A ScanException is wrapped in BluetoothSetupException so the AccessoryException overload can
 * later recover its exact scan cause. Every other non-accessory error is treated as a connection
 * timeout.
 */
internal fun Throwable.toAccessoryError(): AccessoryException = when (val e = this) {
    is AccessoryException -> e
    is ScanException -> BluetoothSetupException { e }
    else -> DeviceBleConnectionTimeoutException { e }
}

internal fun Context.getAppName(): String =
    applicationInfo.loadLabel(packageManager).toString()

/**
 * Returns "UnknownVersion" both when the package lookup fails and when versionName is null.
 */
internal fun Context.getAppVersion(): String = try {
    packageManager.getPackageInfo(packageName, 0).versionName ?: "UnknownVersion"
} catch (e: PackageManager.NameNotFoundException) {
    "UnknownVersion"
}

/**
 * Accepts only hex digits in either case, 10 or 64 long; "0a1B2c3D4e" passes, while a 12-digit or
 * non-hex string fails.
 */
internal fun String.isHexIdentifier(): Boolean =
    isNotEmpty() && matches(Regex("[0-9a-fA-F]+")) && (length == 10 || length == 64)

internal fun matchesAnyIgnoreCase(value: String, others: List<String>): Boolean =
    others.any { value.equals(it, ignoreCase = true) }

internal fun hexToByteString(smsn: String): String {
    // Only the first ten characters are used, as five byte-sized hex pairs. A shorter string
    // throws StringIndexOutOfBoundsException, and a non-hex one throws NumberFormatException, so
    // check it with isHexIdentifier first.
    val bytes = smsn.substring(0..9)
        .chunked(2)
        .map { it.uppercase(Locale.ROOT).toInt(16).toByte() }
        .toByteArray()
    // Keep the low five bits of the first byte and set its top three bits to 101
    bytes[0] = ((bytes[0].toInt() and 0x1f) or 0xa0).toByte()
    // Example: input "3C..." gives a first byte of 0x3C; 0x3C and 0x1F is 0x1C, and that or 0xA0
    // is 0xBC, so the output starts "BC" and is always ten uppercase hex characters.
    return bytes.joinToString("") { "%02X".format(it) }
}

/**
 * Runs provider.getToken and a timer in separate producers and returns the token if it arrives
 * first. If the timer fires first, it throws AuthTokenProviderTimeoutException, which
 * RequestingException.toSidewalkError maps to ObtainAuthTokenTimeout.
 */
internal suspend fun fetchAuthToken(provider: SidewalkAuthProvider): AuthToken {
    val tokenChannel = CoroutineScope(SidewalkAuthProvider.AUTH_DISPATCHER).produce {
        send(provider.getToken())
    }
    // The timer producer sends its single value only after AUTH_TOKEN_TIMEOUT_MS has elapsed.
    val timeoutChannel = CoroutineScope(SidewalkAuthProvider.TIMEOUT_DISPATCHER).produce {
        delay(SidewalkAuthProvider.AUTH_TOKEN_TIMEOUT_MS)
        send(Unit)
    }
    // Whichever channel delivers first decides the result
    // The losing producer is cancelled, whichever way the select ends.
    return try {
        select<AuthToken> {
            tokenChannel.onReceive { TokenResultMapper(it).map() }
            timeoutChannel.onReceive { throw AuthTokenProviderTimeoutException.INSTANCE }
        }
    } finally {
        tokenChannel.cancel()
        timeoutChannel.cancel()
    }
}
