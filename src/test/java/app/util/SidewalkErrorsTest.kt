/*
 * Checks how toSidewalkError maps thrown errors onto SidewalkError: server error reports by their
 * code, device and transport failures through the error each wraps, deregistration steps by step,
 * and auth-token fetch failures. mapped() calls the mapping on the static type Throwable. errorOf
 * runs a suspending block and returns the mapping of whatever it throws, and fails the test if the
 * block throws nothing. Singleton results are checked with assertSame and the others by subtype;
 * where a cause carries a message, the test checks that the mapped message ends with it.
 */
package app.util

import app.error.AccessoryReadTimeoutError
import app.error.CodedError303
import app.error.CodedError306
import app.error.DeregisterStepError0
import app.error.DeregisterStepError2
import app.error.DeregisterStepError3
import app.error.ServerReportedRequestError
import app.error.ErrorCode301
import app.error.ErrorCodeWithValue327
import app.error.MetricsUploadError
import app.error.InvalidAuthTokenError
import app.error.ScanInternalError
import app.error.ServerErrorMapper
import app.error.MetricsWriteError
import app.error.BleConnectionError
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.amazon.sidewalk.result.SidewalkResult
import java.net.SocketTimeoutException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox: the auth-token timer's delay makes kotlinx-coroutines probe android.os.Build, and
// outside it that probe breaks the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class SidewalkErrorsTest {

    // The entry point callers use: they hold a Throwable, whatever its concrete type.
    private fun Throwable.mapped(): SidewalkError = toSidewalkError()

    private suspend fun errorOf(block: suspend () -> Unit): SidewalkError {
        try {
            block()
        } catch (t: Throwable) {
            return t.mapped()
        }
        // Reached only when the block returned normally, so a missing failure fails the test
        // instead of yielding a mapping.
        throw AssertionError("no failure")
    }

    @Test
    fun serverReportedCodesMapToTheirSidewalkErrors() {
        // As RequestUtils.toFailure wraps a server error report
        fun map(code: String) = ServerReportedRequestError { ServerErrorMapper.fromErrorReport(ErrorReport(code, "why")) }.mapped()
        assertSame(SidewalkError.RebootDevice, map("DEVICE_REBOOT_DEVICE"))
        assertSame(SidewalkError.FactoryResetDevice, map("DEVICE_FACTORY_RESET"))
        assertSame(SidewalkError.RequestDeviceSupport, map("DEVICE_REQUEST_SUPPORT"))
        assertSame(SidewalkError.UnrecognizedDevice, map("CLOUD_DEVICE_NOT_FOUND"))
        assertSame(SidewalkError.InvalidUser, map("CLOUD_INVALID_USER"))
        assertSame(SidewalkError.SdkVersionUnsupported, map("CLOUD_CLIENT_VERSION_UNSUPPORTED"))
        assertSame(SidewalkError.DeviceVersionUnsupported, map("CLOUD_DEVICE_VERSION_UNSUPPORTED"))
        // Several codes collapse into one SidewalkError subtype, so these are checked by type
        // rather than identity.
        for (code in listOf("DEVICE_UNKNOWN_ERROR", "CLOUD_DEVICE_ERROR", "CLOUD_DEVICE_FATAL_ERROR")) {
            assertTrue(code, map(code) is SidewalkError.DeviceError)
        }
        for (code in listOf("CLOUD_CLIENT_ERROR", "CLOUD_CLIENT_FATAL_ERROR")) {
            assertTrue(code, map(code) is SidewalkError.SdkError)
        }
        // The unknown code NEW_CODE lands in ServerError with the service codes, and the report's
        // detail text "why" ends every such message.
        for (code in listOf("CLOUD_INTERNAL_SERVICE_ERROR", "CLOUD_FATAL_SERVICE_ERROR", "NEW_CODE")) {
            val error = map(code)
            assertTrue(code, error is SidewalkError.ServerError)
            assertTrue(error.message, error.message.endsWith("why"))
        }
    }

    @Test
    fun deviceFailuresMapThroughTheirCause() {
        // ErrorCode301 maps to DeviceDisconnected both bare and inside BleConnectionError or
        // MetricsWriteError, so the mapping looks through these wrappers to their cause.
        assertSame(SidewalkError.DeviceDisconnected, ErrorCode301.INSTANCE.mapped())
        assertSame(SidewalkError.DeviceDisconnected, BleConnectionError { ErrorCode301.INSTANCE }.mapped())
        assertSame(SidewalkError.DeviceDisconnected, MetricsWriteError { ErrorCode301.INSTANCE }.mapped())
        // The value given to ErrorCodeWithValue327 comes back as the error's id.
        assertEquals(7, (ErrorCodeWithValue327(7).mapped() as SidewalkError.DeviceDisconnectedAfterWrite).id)
        val notOobe = CodedError306 { Throwable("mode 1") }.mapped()
        assertTrue(notOobe is SidewalkError.NotOutOfBoxExperienceMode)
        assertTrue(notOobe.message, notOobe.message.endsWith("mode 1"))
        assertTrue(CodedError303 { ScanInternalError.INSTANCE }.mapped() is SidewalkError.BluetoothError)
        // The upload error maps by its own type even though its list holds an ErrorCode301, which
        // would map to DeviceDisconnected on its own.
        assertTrue(MetricsUploadError(1, 3, listOf(ErrorCode301.INSTANCE)).mapped() is SidewalkError.FailedToUploadDeviceMetrics)
        // Timeouts: a connect failure becomes a Bluetooth error, a read timeout a device error.
        assertTrue(SocketTimeoutException().toAccessoryError().mapped() is SidewalkError.BluetoothError)
        assertTrue(AccessoryReadTimeoutError.INSTANCE.mapped() is SidewalkError.DeviceError)
    }

    @Test
    fun deregisterStepsMapToInputNetworkOrResetErrors() {
        // Deregister steps 0, 2 and 3 map to input, network and factory-reset errors, whatever
        // cause each wraps.
        assertTrue(DeregisterStepError0 { Throwable("bad smsn") }.mapped() is SidewalkError.InvalidInputError)
        val network = DeregisterStepError2 { SocketTimeoutException("slow").toRequestError() }.mapped()
        assertTrue(network is SidewalkError.NetworkError)
        assertTrue(DeregisterStepError3 { ErrorCode301.INSTANCE }.mapped() is SidewalkError.FactoryResetError)
    }

    @Test
    fun authTokenFailures() = runBlocking {
        // Wraps a suspending block as a SidewalkAuthProvider, so each case controls what getToken
        // returns or whether it returns at all.
        fun provider(block: suspend () -> SidewalkResult<String>) = object : SidewalkAuthProvider {
            override suspend fun getToken() = block()
        }
        // A successful token comes back wrapped as AuthToken.Amazon with its string unchanged.
        assertEquals(AuthToken.Amazon("Atza|t"), fetchAuthToken(provider { SidewalkResult.Success("Atza|t") }))
        val refused = errorOf { fetchAuthToken(provider { SidewalkResult.Failure(Exception("denied")) }) }
        assertTrue(refused is SidewalkError.ObtainAuthTokenError)
        assertTrue(refused.message, refused.message.endsWith("denied"))
        // InvalidAuthTokenError is singled out: it maps to Unauthorized, while any other provider
        // failure maps to ObtainAuthTokenError.
        assertSame(SidewalkError.Unauthorized, errorOf { fetchAuthToken(provider { SidewalkResult.Failure(InvalidAuthTokenError.INSTANCE) }) })
        // A provider that never returns hits fetchAuthToken's own time limit, which maps to
        // ObtainAuthTokenTimeout; this is the timer the class comment refers to.
        assertSame(SidewalkError.ObtainAuthTokenTimeout, errorOf { fetchAuthToken(provider { awaitCancellation() }) })
    }
}
