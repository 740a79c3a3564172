/*
 * Registers a device over BLE by connecting to the beacon's profile, rejecting any advertised
 * format other than "ASL", enabling notifications, then reading and initializing the accessory. It
 * then gets the master key in one of three ways: from stored keys, from a full
 * challenge-and-response handshake, or from a single registerDevice call. That key seeds a
 * DeviceSession, whose start runs in the session's own scope, and the caller gets a
 * SidewalkConnectionImpl wrapping it. When the advertisement reports registration state 3, time is
 * synced first, the link is dropped and the whole flow reruns against a DeviceFilter for the same
 * device.
 */
package com.amazon.sidewalk.internal.d2d

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.bridge.SidewalkConnectionImpl
import app.codec.AslCodec
import app.error.UnsupportedDataFormatError
import app.error.SecureConnectStepError19
import app.error.LoadTokenError
import app.solnenex.FlexCodec
import app.gps.TimeDeltaUtils
import app.keys.SidewalkAccountManager
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.timesync.TimeSyncManager
import app.norveto.SidewalkAuthRepository
import app.util.LocationReader
import beacon.DeviceFilter
import beacon.Refreshable
import beacon.scan.ScannedDevice
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Manages d2d registration workflows based on given beacon.
 */
internal class D2dRegistrationManager(
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: RegistrationService,
    private val haloService: HaloDatapublishApi,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    private val keyManager: SidewalkAccountManager,
    private val logger: AndroidSidewalkLogger
) {

    /**
     * Returns as soon as the session is launched, not when it finishes. Exceptions from
     * connecting, the handshake or time sync reach the caller, except a LoadTokenError from
     * loading stored keys.
     */
    suspend fun registerDevice(
        sidewalkBleConnector: SidewalkBleConnector,
        beacon: Refreshable,
        flexCodec: FlexCodec,
        aslCodec: AslCodec,
        timeSyncManager: TimeSyncManager,
        edgeDeviceRegistrar: EdgeDeviceRegistrar,
        deregisterStrategy: DeregisterStrategy
    ): SidewalkConnectionImpl {
        val profile = sidewalkBleConnector.connectProfile(beacon)
        val rawProfile = profile.rawBeacon
        // The name is compared exactly with "ASL". Any other name throws UnsupportedDataFormatError
        // carrying that name and the advertised version.
        if (rawProfile.advFormatVersion.name != "ASL") {
            throw UnsupportedDataFormatError(rawProfile.advFormatVersion.name, rawProfile.flags)
        }

        val dataFormat = DataFormat(rawProfile.advFormatVersion.name, rawProfile.flags)

        sidewalkBleConnector.enableNotifications()

        // Read accessory information
        val accessoryInfo = sidewalkBleConnector.readDeviceInfo()
        sidewalkBleConnector.initializeAccessory()
        val masterKey: ByteArray
        // Every state other than 3 registers here. State 3 takes the time-sync branch below and
        // never reaches the session setup in this call.
        if (rawProfile.frameIndicator != 3) {
            val d2dHandshake = D2dHandshake(
                context = context,
                authProvider = authProvider,
                ringFFSProxyService = ringFFSProxyService,
                bleConnector = sidewalkBleConnector,
                amaCodec = accessoryInfo,
                keyManager = keyManager,
                logger = logger,
                flexCodec = flexCodec,
                aslCodec = aslCodec,
                deregistrar = edgeDeviceRegistrar,
                deregisterStrategy = deregisterStrategy,
                haloService = haloService
            )
            val deviceToken = rawProfile.txId
            val sidewalkId = profile.endpointId
            val smsn = profile.smsn
            // A recognized device reuses its stored message when one exists. An unrecognized one
            // uses the registerDevice result directly, and that result is not stored.
            masterKey = if (rawProfile.isRecognized) {
                val storedKey = try {
                    keyManager.loadEncrypted(sidewalkId)
                } catch (e: LoadTokenError) {
                    // A LoadTokenError is treated like an empty store, so the code falls
                    // through to the full handshake.
                    ByteArray(0)
                }
                if (storedKey.isNotEmpty()) {
                    storedKey
                } else {
                    // start a new registration workflow
                    val challengeExchange = d2dHandshake.requestChallenge(sidewalkId, smsn)
                    d2dHandshake.sendChallengeResponse(sidewalkId, challengeExchange.first, challengeExchange.second)
                    val sessionKey: ByteArray = d2dHandshake.registerDevice(deviceToken, sidewalkId, dataFormat, rawProfile)
                    // Command 7 goes out secured with the new session key, and the device answers,
                    // under the same key, with the key this device is then stored and run with.
                    d2dHandshake.writeCommand(sidewalkId, sessionKey, deviceToken, rawProfile)
                    val receivedResponse = d2dHandshake.readCommand(sessionKey)
                    // Stored under sidewalkId, so the next connection from this recognized device
                    // skips the handshake.
                    keyManager.storeEncrypted(sidewalkId, receivedResponse)
                    receivedResponse
                }
            } else {
                d2dHandshake.registerDevice(deviceToken, sidewalkId, dataFormat, rawProfile)
            }
        } else {
            // State 3: synchronize time with the device, then reconnect and start over
            val timeDelta = syncTime(timeSyncManager, profile, accessoryInfo, edgeDeviceRegistrar, deregisterStrategy)
            // The delta is saved before reconnecting, so the rerun starts with the synced offset
            // already in place.
            TimeDeltaUtils.setTimeDelta(context, timeDelta)
            sidewalkBleConnector.disconnect()
            // After disconnecting, the code waits one second before reconnecting. The recursion
            // repeats for as long as the device keeps reporting state 3.
            delay(1000L)
            return registerDevice(
                sidewalkBleConnector = sidewalkBleConnector,
                beacon = DeviceFilter(profile.name, profile.endpointId),
                flexCodec = flexCodec,
                aslCodec = aslCodec,
                timeSyncManager = timeSyncManager,
                edgeDeviceRegistrar = edgeDeviceRegistrar,
                deregisterStrategy = deregisterStrategy
            )
        }

        // Each call builds a fresh session with terminated set to false and a new LocationReader,
        // reusing the caller's connector and codecs.
        val deviceSession = DeviceSession(
            context = context,
            deviceId = profile.name,
            sidewalkId = profile.endpointId,
            smsn = profile.smsn,
            previousAdvertisement = rawProfile,
            dataFormat = dataFormat,
            sidewalkBleConnector = sidewalkBleConnector,
            accessoryInfo = accessoryInfo,
            keyManager = keyManager,
            encryptedMessage = masterKey,
            flexCodec = flexCodec,
            aslCodec = aslCodec,
            authProvider = authProvider,
            authMaterialsSyncer = authMaterialsSyncer,
            haloService = haloService,
            logger = logger,
            terminated = AtomicBoolean(false),
            locationReader = LocationReader(context),
            edgeDeviceRegistrar = edgeDeviceRegistrar,
            deregisterStrategy = deregisterStrategy
        )

        // Launching in otaDeviceScope lets this method return at once while start runs in the
        // background.
        deviceSession.otaDeviceScope.launch { deviceSession.start() }
        return SidewalkConnectionImpl(secureCommunicator = deviceSession, logger = logger)
    }

    private suspend fun syncTime(
        manager: TimeSyncManager,
        profile: ScannedDevice,
        chunker: Chunker,
        deregistrar: EdgeDeviceRegistrar,
        strategy: DeregisterStrategy,
    ): Long = try {
        // Any Throwable from syncTime is rethrown as SecureConnectStepError19, with a lambda that
        // returns the original; a cancelled caller gets its cancellation instead.
        manager.syncTime(profile, chunker, deregistrar, strategy)
    } catch (e: Throwable) {
        currentCoroutineContext().ensureActive()
        throw SecureConnectStepError19 { e }
    }
}
