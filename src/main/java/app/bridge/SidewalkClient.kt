/*
 * Wraps Sidewalk device work behind suspend methods that report failures as result values:
 * registering, deregistering with or without a factory reset, provisioning remote certificates,
 * clearing cached account data and opening secure connections. Every public method follows one
 * path. It logs the call under a fixed function name with an argument summary, checks the input
 * and builds a Refreshable from an SMSN, a Sidewalk ID or a descriptor. It then passes that
 * filter to a service, and any Throwable is mapped into a SidewalkError before the outcome is
 * logged. The helper services are built lazily on first use and share the constructor's auth
 * provider, logger and auth-material repository.
 */
package app.bridge

import app.keys.KeystoreCipher
import app.keys.SidewalkAccountManager
import android.content.Context
import androidx.datastore.preferences.core.edit
import app.norveto.SidewalkAuthRepository
import beacon.AuthMaterialFetcher
import beacon.DeviceFilter
import beacon.Refreshable
import beacon.DiscoveredBeacon
import app.state.SidewalkBleConnector
import app.codec.AslCodec
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.RequestUtils
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.ResponseParser
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.coverage.forecast.CoverageForecastDependencies
import com.amazon.sidewalk.internal.d2d.D2dRegistrationManager
import com.amazon.sidewalk.internal.register.DeviceRegistrar
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import app.solnenex.FlexCodec
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import beacon.scan.DeviceScanner
import app.timesync.TimeSyncManager
import app.util.WrappingCounter
import app.util.fetchAuthToken
import app.util.isHexIdentifier
import app.util.logApiCallInfo
import app.util.logAuthenticateResult
import app.util.logException
import app.util.logResult
import app.util.toSidewalkError

/**
 * Entry point of the Sidewalk API calls. Every call is logged on start and with its result.
 */
public class SidewalkClient internal constructor(
    internal val context: Context,
    private val authProvider: SidewalkAuthProvider,
    environment: NetworkEnvironment,
    internal val deregisterStrategy: DeregisterStrategy,
    internal val logger: AndroidSidewalkLogger,
    private val ringFFSProxyServiceV1: RegistrationService,
    private val ringFFSProxyServiceV2: RegistrationService,
    private val haloService: HaloDatapublishApi,
    private val ringClientsAPIService: RingClientsApiService,
    internal val authMaterialsSyncer: SidewalkAuthRepository,
    internal val peripheralScanner: DeviceScanner,
    private val aslSequenceNumber: WrappingCounter,
) {
    /**
     * Holds the tag that every log call in this class passes as its service name.
     */
    internal companion object {
        /**
         * The tag falls back to the literal "Sidewalk" only when the class has no simple name. For
         * the named Sidewalk class, simpleName already yields that same text.
         */
        @JvmField
        internal val serviceName: String = Sidewalk::class.simpleName ?: "Sidewalk"
    }

    /**
     * Runs once per constructed client, so each new instance writes one INFO line before any API
     * call is logged.
     */
    init {
        logger.log(SidewalkLogLevel.INFO, "[AmazonSidewalkSDK API] Amazon Sidewalk Mobile SDK version=1.3.0")
    }

    internal val registerClientV1: DeviceRegistrar by lazy {
        DeviceRegistrar(authProvider, ringFFSProxyServiceV1, logger, haloService)
    }
    internal val registerClientV2: DeviceRegistrar by lazy {
        DeviceRegistrar(authProvider, ringFFSProxyServiceV2, logger, haloService)
    }
    private val forecastService: CoverageForecastDependencies by lazy {
        CoverageForecastDependencies(context, authProvider, haloService, logger)
    }
    /**
     * Refers to ringApi, which is declared further down. This is fine because both values are
     * lazy, so ringApi is built on the first read of accountCache and not in declaration order.
     */
    internal val accountCache: SidewalkAccountManager by lazy {
        SidewalkAccountManager(context.applicationContext, ringApi, ringClientsAPIService, authProvider, logger)
    }
    /**
     * The V1 and V2 register services differ only in which FFS proxy service they receive. The
     * deregister methods keyed by Sidewalk ID use V1, while the SMSN-keyed and connect methods use
     * V2.
     */
    internal val registerServiceV1: EdgeDeviceRegistrar by lazy {
        EdgeDeviceRegistrar(authProvider, ringFFSProxyServiceV1, logger, accountCache, authMaterialsSyncer)
    }
    internal val registerServiceV2: EdgeDeviceRegistrar by lazy {
        EdgeDeviceRegistrar(authProvider, ringFFSProxyServiceV2, logger, accountCache, authMaterialsSyncer)
    }
    /**
     * Built only when accountCache first needs it, so creating a client opens no HTTP stack.
     */
    private val ringApi: AuthApi by lazy { AuthApi.create() }
    /**
     * This single lazily built FlexCodec is the one registerDevice passes to the registrar. The
     * connect methods instead take their FlexCodec as an argument.
     */
    internal val connectionHelper: FlexCodec by lazy {
        FlexCodec(context, authMaterialsSyncer, logger)
    }

    /**
     * Registers the device with the given [smsn].
     *
     * @param smsn The SMSN of the device to be registered.
     *
     * The device is connected through [bleConnector]. If it still needs a registration, it is
     * registered with [registrar], and any key [accountManager] holds for it from before is
     * dropped.
     *
     * @return [SidewalkResult.Success] holding [RegistrationDetail.AlreadyRegistered] or
     *         [RegistrationDetail.RegistrationSucceeded].
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure.
     */
    internal suspend fun registerDevice(
        smsn: String,
        bleConnector: SidewalkBleConnector,
        registrar: DeviceRegistrar,
        accountManager: SidewalkAccountManager,
    ): SidewalkResult<RegistrationDetail> {
        // The parameter summary names the argument but never includes the SMSN value, so the
        // identifier does not reach the logs through this string.
        val functionName = "registerDevice"
        val parameters = "smsn:"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<RegistrationDetail> = try {
            // Rejecting the input here, inside the try, turns a malformed SMSN into an
            // InvalidInputError failure before any scan starts.
            if (!smsn.isHexIdentifier()) {
                throw SidewalkError.InvalidInputError("Invalid smsn.")
            }
            // The same filter is used both to find the device and again for registration, so both
            // steps are keyed by this one SMSN and repository.
            val filter = AuthMaterialFetcher(smsn, authMaterialsSyncer)
            val device = bleConnector.scanAndConnect(filter)
            // A connected device whose status needs no registration returns at once, so the
            // registrar and the account cache are never touched for it.
            if (!device.status.requiresRegistration()) {
                SidewalkResult.Success(RegistrationDetail.AlreadyRegistered)
            } else {
                // Only the first component of the registrar's result is kept; its id is the one whose
                // stored key is dropped below.
                val (registeredDevice) = registrar.register(
                    context,
                    bleConnector,
                    filter,
                    operation = DeviceOperation.RegisterV2,
                    flexCodec = connectionHelper,
                )
                // The registration is already done at this point, so the inner catch keeps a cache
                // error from reaching the outer catch and turning the result into a failure.
                try {
                    accountManager.removeStored(registeredDevice.name)
                } catch (e: Throwable) {
                    // A failure to drop the stored key does not fail the registration.
                }
                SidewalkResult.Success(RegistrationDetail.RegistrationSucceeded)
            }
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        // The lambda makes the log show the detail's simpleName, for example
        // RegistrationSucceeded, rather than the whole value.
        return result.logResult(logger, serviceName, functionName, parameters) { it.simpleName }
    }

    /**
     * Registers the device for the given [sidewalkConnection].
     *
     * @param sidewalkConnection A connection to the Sidewalk device.
     *
     * The method registers the device that the given connection is established to.
     * It does not make a secure connection.
     *
     * @return [SidewalkResult.Success] holding [RegistrationDetail.AlreadyRegistered] or
     *         [RegistrationDetail.RegistrationSucceeded].
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure.
     */
    @Suppress("unused")
    internal suspend fun registerConnection(
        sidewalkConnection: SidewalkConnection,
        registerService: EdgeDeviceRegistrar,
        registrar: DeviceRegistrar,
    ): SidewalkResult<RegistrationDetail> {
        val functionName = "registerDevice"
        val parameters = "sidewalkConnection:"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<RegistrationDetail> = try {
            // Only SidewalkConnectionImpl exposes the session. Any other SidewalkConnection
            // makes the cast throw, and the catch below reports that as a failure.
            val connection = sidewalkConnection as SidewalkConnectionImpl
            // Works on the already open connection's session, so unlike registerDevice no scan
            // or filter is involved.
            if (!connection.secureCommunicator.status.requiresRegistration()) {
                SidewalkResult.Success(RegistrationDetail.AlreadyRegistered)
            } else {
                connection.secureCommunicator.register(registerService, deregisterStrategy, registrar, DeviceOperation.RegisterV2)
                SidewalkResult.Success(RegistrationDetail.RegistrationSucceeded)
            }
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName, parameters) { it.simpleName }
    }


    /**
     * Authenticates the given certificate signing request at the cloud.
     *
     * @param csr
     * @return [AuthenticateRemoteDeviceResult.Success] holding the certificates.
     *         [AuthenticateRemoteDeviceResult.Failure] holding [SidewalkError] in case of failure.
     */
    public suspend fun provisionRemoteCertificate(
        csr: CertificateSigningRequest
    ): AuthenticateRemoteDeviceResult {
        // This method logs no parameter summary, because the request body is not described in the
        // logs.
        val functionName = "remoteCertificateProvisioningAuthenticate"
        logger.logApiCallInfo(serviceName, functionName)
        val result: AuthenticateRemoteDeviceResult = try {
            val authToken = fetchAuthToken(authProvider)
            // The request carries a JSON content type plus the one header pair that the fetched
            // auth token supplies, usually its authorization header.
            val headers = mapOf(
                "content-type" to "application/json",
                authToken.headerPair
            )
            // The CSR body is sent through the V1 proxy service even though registration elsewhere
            // uses V2.
            val response = ringFFSProxyServiceV1.authenticateRemoteDevice(
                headers,
                csr.getBody()
            )
            // Only the second component of handleResponse's result is used; its five certificate and
            // transaction fields are copied into the success value unchanged.
            val (_, authenticatingResponse) = SidewalkApiClient.handleResponse(response)

            AuthenticateRemoteDeviceResult.Success(
                authenticatingResponse.ed25519Cert,
                authenticatingResponse.p256r1Cert,
                authenticatingResponse.signature,
                authenticatingResponse.transactionId,
                authenticatingResponse.requestHash
            )
        } catch (e: Throwable) {
            AuthenticateRemoteDeviceResult.Failure(
                e.logException(logger, serviceName, functionName).toSidewalkError()
            )
        }
        // Uses the authenticate-specific logger, because this result type is not a SidewalkResult.
        return result.logAuthenticateResult(logger, serviceName, functionName)
    }

    /**
     * Remove the device with the given [smsn].
     *
     * @param smsn The SMSN of the device to be de-registered.
     *
     * @return [SidewalkResult.Success] if the device was removed.
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure,
     * @see secureConnectDevice
     */
    public suspend fun deregisterDevice(
        smsn: String,
    ): SidewalkResult<Unit> {
        val functionName = "deregisterDevice"
        // Both SMSN deregister methods log the same function name, so only the factoryReset flag
        // in this summary tells their log lines apart.
        val parameters = "smsn:, factoryReset: false"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<Unit> = try {
            if (!smsn.isHexIdentifier()) {
                throw SidewalkError.InvalidInputError("Invalid smsn.")
            }

            val filter: Refreshable = AuthMaterialFetcher(smsn, authMaterialsSyncer)
            // This variant passes no SidewalkBleConnector and no timeout, unlike the factory-reset
            // variant that calls the same service's overload.
            registerServiceV2.unregisterDevice(filter)

            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }

    /**
     * Remove the device with the given [smsn] and reset it to factory state.
     *
     * @param smsn The SMSN of the device to be de-registered.
     * @param bleConnector Used to reach the device; it is closed when the call ends.
     *
     * @return [SidewalkResult.Success] if the device was removed.
     *         [SidewalkResult.Failure] holding a [SidewalkError] in case of failure,
     */
    public suspend fun deregisterDeviceFactoryReset(
        smsn: String,
        bleConnector: SidewalkBleConnector,
    ): SidewalkResult<Unit> {
        val functionName = "deregisterDevice"
        val parameters = "smsn:, factoryReset: true"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<Unit> = try {
            if (!smsn.isHexIdentifier()) {
                throw SidewalkError.InvalidInputError("Invalid smsn.")
            }
            // The reset timeout is read from the strategy on each call, so changes to the strategy
            // apply to the next reset without rebuilding the client.
            val timeout = deregisterStrategy.resetTimeoutMillis()
            val filter: Refreshable = AuthMaterialFetcher(smsn, authMaterialsSyncer)
            registerServiceV2.resetAndUnregisterDevice(bleConnector, filter, timeout)

            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        } finally {
            // The connector is closed after success, after any failure and even after a rejected
            // SMSN, and this happens before the result is logged.
            bleConnector.disconnect()
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }


    /**
     * Remove the device with the given [sidewalkId].
     *
     * @param sidewalkId The Sidewalk ID of the device to be de-registered.
     *
     * @return [SidewalkResult.Success] if the device was removed.
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure,
     * @see [secureConnect]
     */
    public suspend fun deregister(
        sidewalkId: String
    ): SidewalkResult<Unit> {
        val functionName = "deregister"
        val parameters = "sidewalkId:, factoryReset: false"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<Unit> = try {
            // The filter is built from the Sidewalk ID alone. Unlike the SMSN methods, the ID is
            // not checked with isHexIdentifier before use.
            val filter: Refreshable = DeviceFilter("", sidewalkId)
            registerServiceV1.unregisterDevice(filter)
            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }

    /**
     * A variant of [deregister] that does a factory reset on the device.
     *
     * @param sidewalkId The Sidewalk ID of the device to be de-registered.
     * @param bleConnector Used to reach the device; it is closed when the call ends.
     *
     * @return [SidewalkResult.Success] if the device was removed.
     *         [SidewalkResult.Failure] holding a [SidewalkError] in case of failure,
     */
    public suspend fun deregisterFactoryReset(
        sidewalkId: String,
        bleConnector: SidewalkBleConnector,
    ): SidewalkResult<Unit> {
        val functionName = "deregister"
        val parameters = "sidewalkId:, factoryReset: true"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<Unit> = try {
            val filter: Refreshable = DeviceFilter("", sidewalkId)
            val timeout = deregisterStrategy.resetTimeoutMillis()
            // Uses the V1 service with the caller's connector and the strategy's timeout; the
            // connector is closed in the finally block whatever the outcome.
            registerServiceV1.resetAndUnregisterDevice(bleConnector, filter, timeout)

            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        } finally {
            bleConnector.disconnect()
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }

    /**
     * Clear the account data that is cached locally on the phone.
     *
     * @return [SidewalkResult.Success] if the cache was successfully cleared.
     *         [SidewalkResult.Failure] holding [SidewalkError] if clearing the cache fails for some reason.
     */
    public suspend fun clearAccountCache(
        accountManager: SidewalkAccountManager,
    ): SidewalkResult<Unit> {
        val functionName = "clearAccountCache"
        logger.logApiCallInfo(serviceName, functionName)
        val result: SidewalkResult<Unit> = try {
            // The with block brings KeystoreCipher's companion members into scope so that dataStore
            // resolves on this context.
            val preferences = accountManager.preferences
            with(KeystoreCipher) {
                // MutablePreferences.clear removes every key in that DataStore, not only selected
                // account entries.
                preferences.context.dataStore.edit { it.clear() }
            }
            // Runs only if the DataStore edit succeeded; if the edit throws, the auth-material
            // store keeps its contents and the call reports a failure.
            authMaterialsSyncer.store.clear()
            SidewalkResult.Success(Unit)
        } catch (e: Throwable) {
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName)
    }


    /**
     * Establish a secure connection to a Sidewalk device that has the given [smsn].
     *
     * @param smsn The SMSN of the device to connect to.
     * @param bleConnector Used to reach the device; it is closed if the connection fails.
     * @param solneNex An instance of [FlexCodec]
     * @param aslCodec An instance of [AslCodec]
     * @param timeSync An instance of [TimeSyncManager]
     *
     * @return [SidewalkResult.Success] holding an instance of the [SidewalkConnection] interface for the established connection.
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure,
     *
     * @see [secureConnect] for a variant of this method that uses a [SidewalkDeviceDescriptor] instead of the [smsn].
     */
    internal suspend fun secureConnectDevice(
        smsn: String,
        d2dConnector: D2dRegistrationManager,
        bleConnector: SidewalkBleConnector,
        solneNex: FlexCodec,
        aslCodec: AslCodec,
        timeSync: TimeSyncManager,
    ): SidewalkResult<SidewalkConnection> {
        val functionName = "secureConnectDevice"
        val parameters = "smsn:"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<SidewalkConnection> = try {

            if (!smsn.isHexIdentifier()) {
                throw SidewalkError.InvalidInputError("Invalid smsn.")
            }
            // The SMSN is turned into the same kind of filter that registration uses, so the
            // connector finds the device through the stored auth material.
            val desc: Refreshable = AuthMaterialFetcher(smsn, authMaterialsSyncer)
            // The V2 register service and the deregister strategy are passed along with the
            // codecs, so the connector gets the same registration setup as registerDevice.
            SidewalkResult.Success(d2dConnector.registerDevice(
                bleConnector, desc, solneNex, aslCodec, timeSync, registerServiceV2, deregisterStrategy
            ))
        } catch (e: Throwable) {
            // The connector is closed only on failure; on success this method leaves it open.
            bleConnector.disconnect()
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }

    /**
     * Establish a secure connection to a Sidewalk device that [SidewalkDeviceDescriptor] describes.
     *
     * @param descriptor An instance of the [SidewalkDeviceDescriptor] interface that describes the device.
     * @param bleConnector Used to reach the device; it is closed if the connection fails.
     * @param solneNex An instance of [FlexCodec]
     * @param aslCodec An instance of [AslCodec]
     * @param timeSync An instance of [TimeSyncManager]
     *
     * @return with [SidewalkResult.Success] holding an instance of the [SidewalkConnection] interface for the established connection.
     *         [SidewalkResult.Failure] holding [SidewalkError] in case of failure,
     *
     * @see secureConnectDevice
     */
    internal suspend fun secureConnect(
        descriptor: SidewalkDeviceDescriptor,
        d2dConnector: D2dRegistrationManager,
        bleConnector: SidewalkBleConnector,
        solneNex: FlexCodec,
        aslCodec: AslCodec,
        timeSync: TimeSyncManager,
    ): SidewalkResult<SidewalkConnection> {
        val functionName = "secureConnect"
        val parameters = "descriptor:"
        logger.logApiCallInfo(serviceName, functionName, parameters)
        val result: SidewalkResult<SidewalkConnection> = try {
            // An empty descriptor fails with EmptyDeviceDescriptor before any filter is built or
            // the connector is used.
            if (descriptor.isEmpty()) {
                throw SidewalkError.EmptyDeviceDescriptor
            }
            // A descriptor that is already a scanned SidewalkDevice keeps all its scan details,
            // including the Bluetooth device, raw beacon and auth material, so no name matching is
            // needed to reach it.
            val desc: Refreshable = if (descriptor is SidewalkDevice) {
                DiscoveredBeacon(
                    descriptor.name,
                    descriptor.endpointId,
                    descriptor.rssi,
                    descriptor.bluetoothDevice,
                    descriptor.rawBeacon,
                    descriptor.authMaterial
                )
            } else {
                // Any other descriptor supplies only name and endpoint-ID filters, so the device
                // has to be matched during the scan.
                DeviceFilter(descriptor.nameFilter, descriptor.endpointIdFilter)
            }
            SidewalkResult.Success(d2dConnector.registerDevice(
                bleConnector, desc, solneNex, aslCodec, timeSync, registerServiceV2, deregisterStrategy
            ))
        } catch (e: Throwable) {
            // As in secureConnectDevice, the connector is closed here only when connecting fails.
            bleConnector.disconnect()
            SidewalkResult.Failure(e.logException(logger, serviceName, functionName).toSidewalkError())
        }
        return result.logResult(logger, serviceName, functionName, parameters)
    }
}
