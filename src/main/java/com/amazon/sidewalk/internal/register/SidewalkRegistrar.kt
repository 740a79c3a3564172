/*
 * The worker of one registration, over one connected device. Each step sends a request to the
 * registration service, relays the halo commands its answer carries to the device over BLE (each
 * command written whole, then the device's messages read until one is addressed, by flex DST, to
 * the command's sender) and returns the replies, command to reply as hex, which the caller hands
 * to the next step. GetBleCapability opens the exchange; StartBleRegistration's answer names the
 * provisioning session, whose id every later request carries in its header. Halo commands that
 * come with a server error are relayed the same way before the error is thrown. A step's
 * failures are RegisterFlowErrors numbered by step: its request, its writes and its reads each
 * have their own number.
 */
package com.amazon.sidewalk.internal.register

import android.content.Context
import app.error.InvalidServerResponseError
import app.error.RegisterStepError10
import app.error.RegisterStepError11
import app.error.RegisterStepError13
import app.error.RegisterStepError15
import app.error.RegisterStepError17
import app.error.RegisterStepError18
import app.error.RegisterStepError30
import app.error.RegisterStepError32
import app.error.RegisterStepError34
import app.error.RegisterStepError37
import app.error.RegisterStepError39
import app.error.RegisterStepError40
import app.error.RegisterStepError12
import app.error.RegisterStepError14
import app.error.RegisterStepError16
import app.error.RegisterStepError19
import app.error.RegisterStepError20
import app.error.RegisterStepError29
import app.error.RegisterStepError31
import app.error.RegisterStepError33
import app.error.RegisterStepError35
import app.error.RegisterStepError36
import app.error.RegisterStepError38
import app.error.RegisterStepError6
import app.error.RegisterStepError7
import app.error.RegisterStepError8
import app.error.RegisterStepError9
import app.error.InvalidSmsnError
import app.error.MissingWirelessDeviceIdError
import app.error.ProtocolError203
import app.error.ProtocolError204
import app.error.RegisterFlowError
import app.frame.ByteArraySource
import app.solnenex.FragmentReassembler
import app.solnenex.parseFlexHeader
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.HexByteFormatter
import app.util.Quad
import app.util.fetchAuthToken
import app.util.isHexIdentifier
import app.util.toAccessoryError
import app.util.toRequestError
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.api.register.MobileData
import com.amazon.sidewalk.internal.api.register.RegisterRequest
import com.amazon.sidewalk.internal.api.register.RegisterResponse
import okhttp3.Headers
import retrofit2.Response

internal class SidewalkRegistrar(
    private val context: Context,
    val connector: SidewalkBleConnector,
    val chunker: Chunker,
    private val ringFFSProxyService: RegistrationService,
    private val authProvider: SidewalkAuthProvider,
    private val dataFormat: DataFormat,
    val logger: SidewalkLogging,
    private val haloService: HaloDatapublishApi,
    val messageReader: suspend (SidewalkBleConnector, Chunker) -> ByteArray = ResumeStepLambda(),
) {
    /** The errors of one step: its request, its writes to the device and its reads. */
    private class Step(
        val request: (() -> Throwable) -> RegisterFlowError,
        val write: (() -> Throwable) -> RegisterFlowError = request,
        val read: (() -> Throwable) -> RegisterFlowError = request,
    )

    /** GetBleCapability: its commands ask the device what it is; returns the replies in order. */
    suspend fun getBleCapability(deviceId: String, operation: DeviceOperation): List<String> {
        val step = Step(::RegisterStepError6, ::RegisterStepError7, ::RegisterStepError8)
        return exchange(step, null) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, operation = operation, dataFormat = dataFormat)
            ringFFSProxyService.getBleCapability(h, body)
        }.values.toList()
    }

    /**
     * StartBleRegistration, with the device's replies to the first step (and the phone's data for
     * a secure connect): returns the session id, the replies to its commands, the device's
     * endpoint id and its SMSN.
     */
    suspend fun startBleRegistration(
        deviceId: String,
        enMsgs: List<String>,
        mobileData: MobileData? = null,
        operation: DeviceOperation,
        smsnFilter: String? = null,
    ): Quad {
        val step = Step(::RegisterStepError9, ::RegisterStepError10, ::RegisterStepError11)
        val (headers, response) = executeDeviceOperation(step, null) { headers ->
            val (h, body) = RegisterRequest(
                headers, deviceId, operation = operation, dataFormat = dataFormat, deviceResponses = enMsgs,
                mobileData = mobileData, smsn = smsnFilter,
            )
            ringFFSProxyService.startBleRegistration(h, body)
        }
        val sessionId = headers[SESSION_HEADER] ?: throw step.request { InvalidServerResponseError { ProtocolError203.INSTANCE } }
        val smsn = response.smsn
        if (smsn != null && !smsn.isHexIdentifier()) throw step.request { InvalidServerResponseError { InvalidSmsnError.INSTANCE } }
        val replies = registerEach(step, commands(step, response, true))
        return Quad(sessionId, replies, response.sidewalkId, smsn)
    }

    /** ChannelSetup/PerformKeyExchange for the device named by idType and id. */
    suspend fun channelPerformKeyExchange(
        id: String,
        idType: String,
        token: String,
        data: Any?,
        operation: DeviceOperation,
    ): Map<String, String> {
        val step = Step(::RegisterStepError12, ::RegisterStepError13, ::RegisterStepError14)
        return exchange(step, token) { headers ->
            val (h, body) = RegisterRequest(
                headers, id, challengeResponse = replies(data), operation = operation, idType = idType,
            )
            ringFFSProxyService.channelPerformKeyExchange(h, body)
        }
    }

    /** ChannelSetup/PerformHandshake: the service checks the replies and sends no commands. */
    suspend fun channelPerformHandshake(
        deviceId: String,
        token: String,
        replies: Map<String, String>,
        operation: DeviceOperation,
    ) {
        val step = Step(::RegisterStepError15)
        val (_, response) = executeDeviceOperation(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, challengeResponse = replies, operation = operation)
            ringFFSProxyService.channelPerformHandshake(h, body)
        }
        commands(step, response, false)
    }

    /** HaloCredentials: the commands that give the device its credentials; returns the replies. */
    suspend fun fetchHaloCredentials(deviceId: String, token: String, operation: DeviceOperation): Map<String, String> {
        val step = Step(::RegisterStepError16, ::RegisterStepError17, ::RegisterStepError18)
        return exchange(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, operation = operation)
            ringFFSProxyService.haloCredentials(h, body)
        }
    }

    /**
     * RegisterEdge: returns the replies to its commands and whether the registration is complete
     * without an application setup.
     */
    suspend fun registerEdge(
        deviceId: String,
        token: String,
        replies: Map<String, String>,
        operation: DeviceOperation,
    ): Pair<Map<String, String>, Boolean> {
        val step = Step(::RegisterStepError19, ::RegisterStepError20, ::RegisterStepError29)
        val (_, response) = executeDeviceOperation(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, challengeResponse = replies, operation = operation)
            ringFFSProxyService.registerEdge(h, body)
        }
        val complete = response.isRegistrationComplete == true
        return registerEach(step, commands(step, response, !complete)) to complete
    }

    /** ApplicationSetup/PerformKeyExchange. */
    suspend fun applicationPerformKeyExchange(deviceId: String, token: String, replies: Map<String, String>): Map<String, String> {
        val step = Step(::RegisterStepError30, ::RegisterStepError31, ::RegisterStepError32)
        return exchange(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, challengeResponse = replies)
            ringFFSProxyService.applicationPerformKeyExchange(h, body)
        }
    }

    /** ApplicationSetup/PerformHandshake. */
    suspend fun applicationPerformHandshake(deviceId: String, token: String, replies: Map<String, String>): Map<String, String> {
        val step = Step(::RegisterStepError33, ::RegisterStepError34, ::RegisterStepError35)
        return exchange(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, challengeResponse = replies)
            ringFFSProxyService.applicationPerformHandshake(h, body)
        }
    }

    /** ApplicationSetup/RegisterEdge: the device's application (wireless) id. */
    suspend fun fetchApplicationDeviceId(deviceId: String, token: String, replies: Map<String, String>): String {
        val step = Step(::RegisterStepError36)
        val (_, response) = executeDeviceOperation(step, token) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, challengeResponse = replies)
            ringFFSProxyService.applicationRegisterEdge(h, body)
        }
        commands(step, response, false)
        return response.applicationDeviceId ?: throw step.request { InvalidServerResponseError { MissingWirelessDeviceIdError.INSTANCE } }
    }

    /**
     * StartDiagnosticFlow: relays its commands and puts each reply together from its fragments.
     * Returns the replies and the diagnostic session id.
     */
    suspend fun startDiagnosticFlow(deviceId: String, reassembler: FragmentReassembler): Pair<List<String>, String> {
        val step = Step(::RegisterStepError37, ::RegisterStepError38, ::RegisterStepError39)
        val (headers, response) = executeDeviceOperation(step, null) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, operation = DeviceOperation.RegisterUnifiedBLE)
            haloService.startDiagnosticFlow(h, body)
        }
        val sessionId = headers[SESSION_HEADER] ?: throw step.request { InvalidServerResponseError { ProtocolError203.INSTANCE } }
        val replies = registerEach(step, commands(step, response, true)) { expected ->
            reassembler.reassemble(MessageFilterLambda(this, expected))
        }
        return replies.values.toList() to sessionId
    }

    /** DiagnosticDetailsFromDevice: hands the device's diagnostic replies to the service. */
    suspend fun sendDiagnosticDetails(deviceId: String, replies: List<String>, sessionId: String) {
        val step = Step(::RegisterStepError40)
        executeDeviceOperation(step, sessionId) { headers ->
            val (h, body) = RegisterRequest(headers, deviceId, deviceResponses = replies)
            haloService.diagnosticDetailsFromDevice(h, body)
        }
    }

    /**
     * Sends one request with the auth headers (and the session id once there is one). Commands
     * that come with a server error go to the device before the error is thrown.
     */
    private suspend fun executeDeviceOperation(
        step: Step,
        sessionId: String?,
        send: suspend (Map<String, String>) -> Response<RegisterResponse>,
    ): Pair<Headers, RegisterResponse> = try {
        val headers = SidewalkApiClient.buildAuthHeaders(fetchAuthToken(authProvider), context, sessionId)
        SidewalkApiClient.handleResponse(send(headers)) { commands -> registerEach(step, commands) }
    } catch (t: RegisterFlowError) {
        throw t
    } catch (t: Throwable) {
        logger.log(SidewalkLogLevel.ERROR, "Registration request failed, error=$t")
        throw step.request { t.toRequestError() }
    }

    /** A step whose answer must carry commands: the device's replies to them. */
    private suspend fun exchange(
        step: Step,
        sessionId: String?,
        send: suspend (Map<String, String>) -> Response<RegisterResponse>,
    ): Map<String, String> = registerEach(step, commands(step, executeDeviceOperation(step, sessionId, send).second, true))

    /** The response's commands, which the step requires, or requires to be absent. */
    private fun commands(step: Step, response: RegisterResponse, required: Boolean): List<String> {
        val commands = response.haloCommands.orEmpty()
        if (commands.isEmpty() == required) throw step.request { InvalidServerResponseError { ProtocolError204.INSTANCE } }
        return commands
    }

    /**
     * Writes each command to the device and reads its reply, in order; the reply is the message
     * addressed to the command's sender (flex SRC).
     */
    private suspend fun registerEach(
        step: Step,
        commands: List<String>,
        read: suspend (ByteArray) -> ByteArray = { MessageFilterLambda(this, it)() },
    ): Map<String, String> {
        val replies = LinkedHashMap<String, String>()
        for (command in commands) {
            val expected = try {
                val bytes = command.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val sender = ByteArraySource(bytes).parseFlexHeader(logger)[16].data
                connector.sendSessionData(chunker, command)
                sender
            } catch (t: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Write halo command to EN failed, error=$t")
                throw step.write { t.toAccessoryError() }
            }
            replies[command] = try {
                read(expected).joinToString("", transform = HexByteFormatter)
            } catch (t: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Read reply from EN failed, error=$t")
                throw step.read { t.toAccessoryError() }
            }
        }
        return replies
    }

    /** The replies of the step before, as startBleRegistration hands them on (its second value). */
    @Suppress("UNCHECKED_CAST")
    private fun replies(data: Any?): Map<String, String> = data as Map<String, String>

    private companion object {
        const val SESSION_HEADER = "x-amz-halo-provisioning-session-id"
    }
}
