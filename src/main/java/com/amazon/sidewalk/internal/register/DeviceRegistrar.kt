/*
 * Registers a device by running a fixed chain of SidewalkRegistrar calls against a connected
 * DeviceRequest. register connects with the bundle, enables notifications, reads device info and
 * initializes the accessory, then hands off to uploadDiagnosticData. submitDevice skips that setup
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
import app.state.SidewalkBleConnector as DeviceRequest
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
 * call, so calls keep no state in this class apart from defaultState.
 */
internal class DeviceRegistrar(
    val authProvider: SidewalkAuthProvider,
    val ringFFSProxyService: RegistrationService,
    val logger: SidewalkLogging,
    val haloService: HaloDatapublishApi
) {
    /**
     * Used as the state callback whenever a caller of register passes none.
     */
    val defaultState = ResumeStepLambda()

    /**
     * Returns the registration result together with the chunker and connect result; the chunker
     * and the DataFormat built from the connect result are the same inputs submitDevice takes.
     */
    suspend fun register(
        context: Context,
        device: DeviceRequest,
        bundle: Refreshable,
        state: suspend (DeviceRequest, Chunker) -> ByteArray = defaultState,
        operation: DeviceOperation,
        flexCodec: FlexCodec,
        shouldDisconnect: Boolean = true
    ): Triple<Labeled, Chunker, ScannedDevice> {
        val device1: DeviceRequest = device

        // The finally block runs even when a setup or registration step throws, so the device is
        // disconnected on failure too, unless shouldDisconnect is false.
        try {
            val connectResult: ScannedDevice = device1.connectProfile(bundle)
            val dataFormat: DataFormat = DataFormat(
                connectResult.rawBeacon.advFormatVersion.name,
                connectResult.rawBeacon.flags
            )
            device1.enableNotifications()
            val chunker: Chunker = device1.readDeviceInfo()
            device1.initializeAccessory()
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
                state
            )
            val status: Labeled = uploadDiagnosticData(
                connectResult.rawBeacon.txId,
                sidewalkRegistrar,
                operation,
                flexCodec,
                smsnFilter
            )
            val result: Triple<Labeled, Chunker, ScannedDevice> =
                Triple(status, chunker, connectResult)
            return result
        } finally {
            if (shouldDisconnect) {
                device1.disconnect()
            }
        }
    }

    /**
     * Always disconnects when it finishes or fails, and always passes a null smsnFilter.
     */
    suspend fun submitDevice(
        context: Context,
        device: DeviceRequest,
        deviceIdValue: String,
        chunker: Chunker,
        dataFormat: DataFormat,
        retryLambda: suspend (DeviceRequest, Chunker) -> ByteArray,
        operation: DeviceOperation,
        flexCodec: FlexCodec
    ): Labeled {
        val device1: DeviceRequest = device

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
                retryLambda
            )
            val result: Labeled =
                uploadDiagnosticData(
                    deviceIdValue,
                    sidewalkRegistrar,
                    operation,
                    flexCodec,
                    null
                )
            return result
        } finally {
            device1.disconnect()
        }
    }

    suspend fun uploadDiagnosticData(
        deviceId: String,
        sidewalkRegistrar: SidewalkRegistrar,
        operation: DeviceOperation,
        flexCodec: FlexCodec,
        smsnFilter: String?
    ): Labeled {
        val tup1 = sidewalkRegistrar.provisionInitialRequest(deviceId, operation)
        // The working device id starts as the given id and is replaced below if registerDevice
        // returns a third element.
        var chunker = deviceId
        val tup2 = sidewalkRegistrar.registerDevice(
            chunker,
            tup1,
            operation = operation,
            smsnFilter = smsnFilter
        )
        val (registrationToken, registrationData, chunker2) = tup2
        // The registration may hand back a different device id to continue with
        if (chunker2 != null) {
            chunker = chunker2
        }
        // Every step from here on uses the possibly replaced id held in chunker, not the original
        // deviceId.
        val formDataBody = sidewalkRegistrar.registerWithSecureConnect(
            chunker,
            "SIDEWALK_ID",
            registrationToken,
            registrationData,
            operation
        )
        sidewalkRegistrar.sendRegisterRequest(
            chunker,
            registrationToken,
            formDataBody,
            operation
        )
        val tup5 =
            sidewalkRegistrar.fetchHaloMap(chunker, registrationToken, operation)
        val tup6 = sidewalkRegistrar.registerWithCapabilities(
            chunker,
            registrationToken,
            tup5,
            operation
        )
        // Provisioning runs only for RegisterUnifiedBLE. Any Throwable it raises is logged and
        // swallowed, so registration carries on to the capability check below, unless the caller
        // was cancelled.
        if (operation == DeviceOperation.RegisterUnifiedBLE) {
            try {
                val deviceProvision = FragmentReassembler(flexCodec, logger)
                val (deviceProvCommands, deviceProvProtocolVersion) = sidewalkRegistrar.provisionDevice(
                    chunker,
                    deviceProvision
                )
                sidewalkRegistrar.sendRegisterWithCommands(
                    chunker,
                    deviceProvCommands,
                    deviceProvProtocolVersion
                )
            } catch (e: Throwable) {
                currentCoroutineContext().ensureActive()
                logger.log(
                    SidewalkLogLevel.ERROR,
                    "Error while uploading Diagnostic Data. Error: ${e.toSidewalkError().message}"
                )
            }
        }

        // When the second value from registerWithCapabilities is true, the method returns a
        // SidewalkOnlyId at once and the final registration, Halo and application-id steps are
        // skipped.
        if (tup6.second) {
            return SidewalkOnlyId(chunker)
        }
        // Final registration uses the first value from registerWithCapabilities; its result feeds
        // handleHaloRegistration, whose result in turn feeds fetchApplicationDeviceId.
        val tup7 = sidewalkRegistrar.sendFinalRegistration(
            chunker,
            registrationToken,
            tup6.first
        )
        val tup73 = sidewalkRegistrar.handleHaloRegistration(
            chunker,
            registrationToken,
            tup7
        )
        val fetchApplicationDeviceId =
            sidewalkRegistrar.fetchApplicationDeviceId(chunker, registrationToken, tup73)
        // The result pairs the fetched application device id with the device id the chain ended
        // on.
        return WirelessSidewalkId(fetchApplicationDeviceId, chunker)
    }
}
