/*
 * Unregisters a Sidewalk edge device with the registration service, optionally after
 * factory-resetting it over BLE. resetAndUnregisterDevice scans and connects, and falls back to
 * a plain unregister if either step fails. It then asks the service for reset commands, writes
 * the first one to the device, rescans until the device reports OOBE mode, and finally
 * unregisters it and drops its stored keys and id. factoryResetDevice reuses that tail from the
 * write step onward. Every server call goes through deregisterDevice, and each failure is
 * wrapped in a typed exception built by the companion helpers.
 */
package com.amazon.sidewalk.internal.register

import app.state.SidewalkBleConnector
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeregisterRequest
import app.error.AccessoryError
import app.error.DeregisterStepError2 as DeregisterException
import app.error.DeregisterStepError1 as DeviceConnectionException
import app.error.CodedError306 as DeviceModeException
import app.error.InvalidServerResponseError as EmptyHaloCommandsException
import app.error.DeregisterStepError5 as OobeModeException
import app.error.ProtocolError204
import app.error.RequestingError
import app.error.DeregisterStepError3 as ResetCommandException
import app.error.ServerResponseError
import app.error.DeregisterStepError0 as SmsnLookupException
import app.keys.SidewalkAccountManager
import beacon.DiscoveredBeacon
import beacon.Refreshable
import beacon.scan.FilterType
import beacon.scan.ScannedDevice
import app.stream.Chunker
import app.norveto.SidewalkAuthRepository
import app.util.fetchAuthToken
import app.util.toAccessoryError
import app.util.toRequestError
import com.amazon.sidewalk.device.BeaconInfo

/**
 * Executes edge-device registration, factory reset, and unregistration flows across BLE and proxy APIs.
 */
internal class EdgeDeviceRegistrar(
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: RegistrationService,
    private val logger: SidewalkLogging,
    private val keyManager: SidewalkAccountManager,
    private val authMaterialsSyncer: SidewalkAuthRepository
) {
    /**
     * Requests `unregisterEdgeDevice(true, false)` through [RegistrationService.unregisterEdgeDevice].
     */
    suspend fun unregisterDevice(accessoryKeys: Refreshable) {
        // The value returned by resolveEndpointId() is the endpoint id. A failure is wrapped in
        // SmsnLookupException with the original error unchanged as its cause.
        val endpointId = try {
            accessoryKeys.resolveEndpointId()
        } catch (error: Throwable) {
            throw SmsnLookupException { passError(error) }
        }
        try {
            // withCache is true and triggerClearOOBE is false; any returned command list is
            // ignored.
            deregisterDevice(endpointId, withCache = true, triggerClearOOBE = false)
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Request unregisterEdgeDevice(true, false) fails, error=$error"
            )
            // The error is logged, then converted through toRequestError before wrapping.
            throw DeregisterException { wrapUnregisterError(error) }
        }
    }

    /**
     * Scans and connects to the device, sends the RESET command, waits for OOBE mode
     * and then unregisters the device and clears its cached data.
     */
    suspend fun resetAndUnregisterDevice(
        connector: SidewalkBleConnector,
        accessoryKeys: Refreshable,
        resetTimeout: Int
    ) {
        // BLE Scan process, should execute unregister device API with cache if scan failed
        val scanConfig = try {
            scanDevice(connector, accessoryKeys)
        } catch (error: Throwable) {
            // If this fallback throws, its SmsnLookupException or DeregisterException replaces the
            // scan error, because the rethrow below is never reached.
            unregisterDevice(accessoryKeys)
            throw error
        }
        // BLE Connect process, should execute unregister device API with cache if connect failed
        val chunker = try {
            // A scan that fails never gets here, so connect is only attempted with a ScannedDevice
            // from a successful scan.
            connectDevice(connector, scanConfig)
        } catch (error: Throwable) {
            unregisterDevice(accessoryKeys)
            throw error
        }

        // This request sets triggerClearOOBE to true. A failure here does not run the fallback
        // unregister, unlike the two steps above; it only closes the connection.
        val resetCommand = try {
            fetchResetCommand(scanConfig.endpointId)
        } catch (error: Throwable) {
            connector.disconnect()
            throw error
        }

        // The BLE connection opened above stays open and is used for the RESET write.
        writeResetAndUnregister(
            resetCommand,
            resetTimeout,
            connector,
            chunker,
            scanConfig.endpointId,
            scanConfig.smsn
        )
    }

    private suspend fun scanDevice(
        connector: SidewalkBleConnector,
        keys: Refreshable
    ): ScannedDevice {
        try {
            return connector.scanAndConnect(keys)
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Scan device failed, error=$error, fallback to unregister device without factory reset."
            )
            throw DeviceConnectionException { passScanError(error) }
        }
    }

    private suspend fun connectDevice(
        connector: SidewalkBleConnector,
        config: ScannedDevice
    ): Chunker {
        try {
            // The order is: profile connection, notifications, device-info read (which yields the
            // chunker), then accessory initialisation. The chunker is returned only if all four
            // succeed.
            connector.connectProfile(
                DiscoveredBeacon(config.name, config.endpointId, config.rssi, config.device, config.rawBeacon, config.authMaterial)
            )
            connector.enableNotifications()
            val chunker = connector.readDeviceInfo()
            connector.initializeAccessory()
            return chunker
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Connect device failed, error=$error, fallback to unregister device without factory reset."
            )
            throw DeviceConnectionException { passConnectError(error) }
        }
    }

    /**
     * Requests `unregisterEdgeDevice(true, true)` through [RegistrationService.unregisterEdgeDevice]
     * to get the RESET command
     */
    private suspend fun fetchResetCommand(endpointId: String): String {
        try {
            val commands = deregisterDevice(
                endpointId = endpointId,
                withCache = true,
                triggerClearOOBE = true
            )
            // Only the first halo command is used. For example, a list of two ids returns the
            // first.
            if (!commands.isNullOrEmpty()) return commands[0]

            // This throw is inside the try, so the catch below rewraps it as DeregisterException.
            // A null or empty list therefore ends as DeregisterException carrying
            // ProtocolError204.
            throw EmptyHaloCommandsException { unexpectedResponseError() }
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Request unregisterEdgeDevice(true, true) failed, error=$error"
            )
            throw DeregisterException { wrapResetError(error) }
        }
    }

    /**
     * Writes the RESET command over BLE, reads the response and disconnects.
     */
    private suspend fun writeResetCommand(
        connector: SidewalkBleConnector,
        chunker: Chunker,
        resetCommand: String
    ) {
        try {
            // On failure the connection is closed in the finally block before
            // ResetCommandException propagates. If disconnect itself throws, that exception
            // replaces it.
            connector.sendSessionData(chunker, resetCommand)
        } catch (error: Throwable) {
            try {
                logger.log(
                    SidewalkLogLevel.ERROR,
                    "Write RESET command failed, error=$error"
                )
                throw ResetCommandException { toRequestFailure(error) }
            } finally {
                connector.disconnect()
            }
        }
        try {
            // A failure to read the RESET response is logged at INFO only, so the flow continues
            // to the disconnect and the OOBE wait.
            connector.readMessage(chunker)
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.INFO,
                "Read RESET failed and ignore it, error=$error"
            )
        }
        // This disconnect runs whether or not the read succeeded, so the device is rescanned from
        // a disconnected state.
        connector.disconnect()
    }

    private suspend fun writeResetAndUnregister(
        resetCommand: String,
        resetTimeout: Int,
        connector: SidewalkBleConnector,
        chunker: Chunker,
        endpointId: String,
        smsn: String
    ) {
        // If the write or the OOBE wait throws, the server-side unregister and cache clearing
        // below never run.
        writeResetCommand(connector, chunker, resetCommand)

        waitForOobeMode(
            connector = connector,
            resetTimeoutMillis = resetTimeout,
            endpointId = endpointId,
            smsn = smsn
        )

        clearCacheAndUnregister(endpointId)
    }

    /**
     * Sends the RESET command and waits for device to reboot.
     * Always ends by throwing a [SidewalkError].
     */
    suspend fun factoryResetDevice(
        resetCommand: String,
        resetTimeout: Int,
        connector: SidewalkBleConnector,
        chunker: Chunker,
        endpointId: String,
        smsn: String
    ) {
        try {
            // Success still ends in CommandDeniedDeviceReset below. Any failure becomes
            // FactoryResetDevice, and only the original error's message is logged.
            writeResetAndUnregister(
                resetCommand,
                resetTimeout,
                connector,
                chunker,
                endpointId,
                smsn
            )
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Device needs factory reset but an error occurred when resetting device. ${error.message}"
            )
            throw SidewalkError.FactoryResetDevice
        }
        throw SidewalkError.CommandDeniedDeviceReset
    }

    /**
     * Rescans the device and checks that it is in OOBE mode.
     */
    private suspend fun waitForOobeMode(
        connector: SidewalkBleConnector,
        resetTimeoutMillis: Int,
        endpointId: String,
        smsn: String
    ) {
        // Timeout is clamped to 3..60 seconds
        val reset = (resetTimeoutMillis
            .coerceAtMost(DeregisterStrategy.RESET_TIMEOUT_MAX)
            .coerceAtLeast(DeregisterStrategy.RESET_TIMEOUT_MIN)
            .toLong())
        try {
            // The rescan passes MATCH_ONE and the clamped timeout in milliseconds. For example,
            // 1000 becomes 3000, 90000 becomes 60000, and 10000 is unchanged. The device is found
            // by its endpoint id or, once reset, by the SMSN it then advertises.
            val newConfig = connector.scanForDevice(
                endpointId = endpointId,
                smsn = smsn,
                filterType = FilterType.MATCH_ONE,
                scanTimeout = reset
            )
            val mode = newConfig.rawBeacon.deviceMode
            // The DeviceModeException is caught just below and rewrapped, so callers only ever see
            // OobeModeException. Its inner message gives the mode value and the clamped timeout.
            if (mode != BeaconInfo.DeviceMode.OOBE.ordinal) throw DeviceModeException { modeMismatchError(newConfig, reset) }
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Device(smsn=$smsn) isn't in OOBE mode, error=$error"
            )
            throw OobeModeException { toPendingFailure(error) }
        }
    }

    /**
     * Removes locally cached keys and unregisters the device server side.
     */
    private suspend fun clearCacheAndUnregister(endpointId: String) {
        // Unregister failures are only logged
        try {
            // withCache is false here, unlike the fallback path.
            deregisterDevice(endpointId = endpointId, withCache = false, triggerClearOOBE = false)
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Request unregisterEdgeDevice(false, false) fails, error=$error"
            )
        }
        // Cache-clear failures are ignored
        try {
            // Keys are removed before the sidewalk id. If removeStored throws, removeSidewalkId is
            // skipped, and the failure is only logged at INFO.
            keyManager.removeStored(endpointId)
            authMaterialsSyncer.removeSidewalkId(endpointId)
        } catch (error: Throwable) {
            logger.log(
                SidewalkLogLevel.INFO,
                "Ignore clearing cache failure, error=$error"
            )
        }
    }

    /**
     * Delegates to [RegistrationService.unregisterEdgeDevice].
     */
    suspend fun deregisterDevice(
        endpointId: String,
        withCache: Boolean,
        triggerClearOOBE: Boolean
    ): List<String>? {
        // Token-fetch failures are not caught here; each caller wraps them in its own exception
        // type.
        val authToken = fetchAuthToken(authProvider)

        // The request object is destructured into its headers and JSON body, which are sent as two
        // separate arguments.
        val (headers, jsonBody) = DeregisterRequest(
            authToken,
            endpointId,
            withCache,
            triggerClearOOBE
        )

        val response = ringFFSProxyService.unregisterEdgeDevice(
            headers,
            jsonBody
        )

        // Only the second element of the unwrapped response is kept. Its haloCommands may be null,
        // and callers handle that themselves.
        val (_, body) = SidewalkApiClient.handleResponse(response)

        return body.haloCommands
    }

    /**
     * These helpers build the inner errors passed to the exception constructors. The pass* helpers
     * return the error unchanged, the wrap* helpers convert through toRequestError, and
     * toRequestFailure and toPendingFailure convert through toAccessoryError.
     */
    companion object {
        private fun passError(error: Throwable): Throwable {
            return error
        }

        private fun wrapUnregisterError(error: Throwable): RequestingError {
            return error.toRequestError()
        }

        private fun passScanError(error: Throwable): Throwable {
            return error
        }

        private fun passConnectError(error: Throwable): Throwable {
            return error
        }

        /**
         * The result is always ProtocolError204, whatever response was received.
         */
        private fun unexpectedResponseError(): ServerResponseError {
            return ProtocolError204.INSTANCE
        }

        private fun wrapResetError(error: Throwable): RequestingError {
            return error.toRequestError()
        }

        private fun toRequestFailure(error: Throwable): AccessoryError {
            return error.toAccessoryError()
        }

        /**
         * Builds a plain Throwable whose message reports the mode found and the timeout that was
         * used.
         */
        private fun modeMismatchError(
            newConfig: ScannedDevice,
            reset: Long
        ): Throwable {
            val mode = newConfig.rawBeacon.deviceMode
            return Throwable("Current mode is $mode, resetTimeoutMillis is $reset")
        }

        private fun toPendingFailure(error: Throwable): AccessoryError {
            return error.toAccessoryError()
        }
    }
}
