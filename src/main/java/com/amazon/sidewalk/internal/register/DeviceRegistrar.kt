/*
 * Registers a device by running a fixed chain of SidewalkRegistrar calls against a connected
 * device. register connects with the bundle, enables notifications, reads device info and
 * initializes the accessory, then hands off to runRegistrationSteps. submitDevice skips that setup
 * and takes a device id, chunker and data format the caller already has. In both, the chain
 * threads a registration token and a device id through each step, and every step consumes the
 * result of the one before it. Both entry points disconnect in a finally block, which register
 * lets the caller turn off.
 */
package com.amazon.sidewalk.internal.register

import android.content.Context

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import app.state.SidewalkBleConnector
import app.solnenex.FlexCodec
import app.solnenex.FragmentReassembler
import app.model.Labeled
import app.model.SidewalkOnlyId
import app.model.WirelessSidewalkId
import app.stream.Chunker
import app.util.toSidewalkError
import beacon.AuthMaterialFetcher
import beacon.Refreshable
import beacon.scan.ScannedDevice
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Holds the services that every SidewalkRegistrar it builds shares; a new registrar is created per
 * call, so calls keep no state in this class apart from defaultMessageReader.
 */
internal class DeviceRegistrar(
    val authProvider: SidewalkAuthProvider,
    val ringFFSProxyService: RegistrationService,
    val logger: SidewalkLogging,
    val haloService: HaloDatapublishApi
) {
    /**
     * Used as the message reader whenever a caller of register passes none.
     */
    val defaultMessageReader = ResumeStepLambda()

    /**
     * Returns the registration result together with the chunker and connect result; the chunker
     * and the DataFormat built from the connect result are the same inputs submitDevice takes.
     */
    suspend fun register(
        context: Context,
        device: SidewalkBleConnector,
        bundle: Refreshable,
        messageReader: suspend (SidewalkBleConnector, Chunker) -> ByteArray = defaultMessageReader,
        operation: DeviceOperation,
        flexCodec: FlexCodec,
        shouldDisconnect: Boolean = true
    ): Triple<Labeled, Chunker, ScannedDevice> {
        // The finally block runs even when a setup or registration step throws, so the device is
        // disconnected on failure too, unless shouldDisconnect is false.
        try {
            val connectResult: ScannedDevice = device.connectProfile(bundle)
            val dataFormat: DataFormat = DataFormat(
                connectResult.rawBeacon.advFormatVersion.name,
                connectResult.rawBeacon.flags
            )
            device.enableNotifications()
            val chunker: Chunker = device.readDeviceInfo()
            device.initializeAccessory()
            // The bundle is cast only for RegisterUnifiedBLE, and for that operation it must be an
            // AuthMaterialFetcher or the cast throws; every other operation passes a null filter.
            val smsnFilter: String? = if (operation == DeviceOperation.RegisterUnifiedBLE) {
                (bundle as AuthMaterialFetcher).smsnFilter
            } else {
                null
            }
            val sidewalkRegistrar: SidewalkRegistrar = SidewalkRegistrar(
                context,
                device,
                chunker,
                ringFFSProxyService,
                authProvider,
                dataFormat,
                logger,
                haloService,
                messageReader
            )
            val status: Labeled = runRegistrationSteps(
                connectResult.rawBeacon.txId,
                sidewalkRegistrar,
                operation,
                flexCodec,
                smsnFilter
            )
            return Triple(status, chunker, connectResult)
        } finally {
            if (shouldDisconnect) {
                device.disconnect()
            }
        }
    }

    /**
     * Always disconnects when it finishes or fails, and always passes a null smsnFilter.
     */
    suspend fun submitDevice(
        context: Context,
        device: SidewalkBleConnector,
        deviceId: String,
        chunker: Chunker,
        dataFormat: DataFormat,
        messageReader: suspend (SidewalkBleConnector, Chunker) -> ByteArray,
        operation: DeviceOperation,
        flexCodec: FlexCodec
    ): Labeled {
        try {
            val sidewalkRegistrar: SidewalkRegistrar = SidewalkRegistrar(
                context,
                device,
                chunker,
                ringFFSProxyService,
                authProvider,
                dataFormat,
                logger,
                haloService,
                messageReader
            )
            return runRegistrationSteps(
                deviceId,
                sidewalkRegistrar,
                operation,
                flexCodec,
                null
            )
        } finally {
            device.disconnect()
        }
    }

    suspend fun runRegistrationSteps(
        deviceId: String,
        sidewalkRegistrar: SidewalkRegistrar,
        operation: DeviceOperation,
        flexCodec: FlexCodec,
        smsnFilter: String?
    ): Labeled {
        val capabilityReplies = sidewalkRegistrar.getBleCapability(deviceId, operation)
        // The working device id starts as the given id and is replaced below if
        // startBleRegistration returns a third element.
        var currentDeviceId = deviceId
        val (registrationToken, registrationData, returnedDeviceId) = sidewalkRegistrar.startBleRegistration(
            currentDeviceId,
            capabilityReplies,
            operation = operation,
            smsnFilter = smsnFilter
        )
        // The registration may hand back a different device id to continue with
        if (returnedDeviceId != null) {
            currentDeviceId = returnedDeviceId
        }
        // Every step from here on uses the possibly replaced id held in currentDeviceId, not the
        // original deviceId.
        val keyExchangeReplies = sidewalkRegistrar.channelPerformKeyExchange(
            currentDeviceId,
            "SIDEWALK_ID",
            registrationToken,
            registrationData,
            operation
        )
        sidewalkRegistrar.channelPerformHandshake(
            currentDeviceId,
            registrationToken,
            keyExchangeReplies,
            operation
        )
        val credentialReplies =
            sidewalkRegistrar.fetchHaloCredentials(currentDeviceId, registrationToken, operation)
        val edgeRegistration = sidewalkRegistrar.registerEdge(
            currentDeviceId,
            registrationToken,
            credentialReplies,
            operation
        )
        // Provisioning runs only for RegisterUnifiedBLE. Any Throwable it raises is logged and
        // swallowed, so registration carries on to the capability check below, unless the caller
        // was cancelled.
        if (operation == DeviceOperation.RegisterUnifiedBLE) {
            try {
                val reassembler = FragmentReassembler(flexCodec, logger)
                val (diagnosticReplies, diagnosticSessionId) = sidewalkRegistrar.startDiagnosticFlow(
                    currentDeviceId,
                    reassembler
                )
                sidewalkRegistrar.sendDiagnosticDetails(
                    currentDeviceId,
                    diagnosticReplies,
                    diagnosticSessionId
                )
            } catch (e: Throwable) {
                currentCoroutineContext().ensureActive()
                logger.log(
                    SidewalkLogLevel.ERROR,
                    "Error while uploading Diagnostic Data. Error: ${e.toSidewalkError().message}"
                )
            }
        }

        // When the second value from registerEdge is true, the method returns a
        // SidewalkOnlyId at once and the final registration, Halo and application-id steps are
        // skipped.
        if (edgeRegistration.second) {
            return SidewalkOnlyId(currentDeviceId)
        }
        // Final registration uses the first value from registerEdge; its result feeds
        // applicationPerformHandshake, whose result in turn feeds fetchApplicationDeviceId.
        val applicationKeyExchangeReplies = sidewalkRegistrar.applicationPerformKeyExchange(
            currentDeviceId,
            registrationToken,
            edgeRegistration.first
        )
        val applicationHandshakeReplies = sidewalkRegistrar.applicationPerformHandshake(
            currentDeviceId,
            registrationToken,
            applicationKeyExchangeReplies
        )
        val applicationDeviceId =
            sidewalkRegistrar.fetchApplicationDeviceId(currentDeviceId, registrationToken, applicationHandshakeReplies)
        // The result pairs the fetched application device id with the device id the chain ended
        // on.
        return WirelessSidewalkId(applicationDeviceId, currentDeviceId)
    }
}
