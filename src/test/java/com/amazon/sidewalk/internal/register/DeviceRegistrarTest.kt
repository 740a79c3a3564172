/*
 * Runs DeviceRegistrar.register end to end against an out-of-box DeviceStandIn and a CloudStandIn,
 * wiring the Halo API, auth repository, scanner and BLE connector as the app does. The register
 * helper returns the device's command log, the outcome and the connector, so a test can inspect
 * all three after a failure. The one test gives the cloud a key different from the device's, so
 * registration fails at step 12 after the cloud's commands have reached the device.
 */
package com.amazon.sidewalk.internal.register

import app.bridge.AndroidSidewalkLogger
import app.error.RegisterStepError12
import app.model.WirelessSidewalkId
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodecTest
import app.state.SidewalkBleConnector
import app.util.hexToByteString
import beacon.AuthMaterialFetcher
import beacon.scan.DeviceScanner
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.result.SidewalkResult
import hosts.CloudRegistration
import hosts.CloudStandIn
import hosts.DeviceLink
import hosts.DeviceRegistration
import hosts.DeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class DeviceRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = AndroidSidewalkLogger()
    private val cloud = CloudStandIn().start()
    private val smsn = "3c23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    /**
     * The device's key is 0…15; the test passes the cloud a different key to force the mismatch.
     */
    private val key = ByteArray(16) { it.toByte() }
    private val flex = FlexCodecTest.codec(app)
    private val device: DeviceStandIn

    init {
        DeviceScannerTest.allowScanning(app)
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        CloudRegistration(cloud, flex)
        // device has no initializer and is assigned here, after the base URL property is set.
        device = DeviceStandIn("11:22:33:44:55:66", "SW-1")
    }

    @After
    fun tearDown() {
        device.stopAdvertising()
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    /** Registers the out-of-box device by its SMSN, the cloud holding cloudKey for it. */
    private fun register(cloudKey: ByteArray): Triple<DeviceRegistration, Result<WirelessSidewalkId>, SidewalkBleConnector> {
        // The cloud knows this SMSN as endpoint ep-1 and holds cloudKey for it.
        cloud.devices += CloudStandIn.Device(smsn, "ep-1", keys = mutableMapOf(CloudRegistration.KEY to cloudKey))
        val endDevice = DeviceRegistration(DeviceLink(device, flex), smsn, key)
        // Device mode 1 with the beacon id derived from the SMSN is what makes the device look out
        // of box.
        device.advertise(DeviceStandIn.Beacon(id = endDevice.beaconId, deviceMode = 1, battery = 2))
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val halo = HaloApiClient.createApi(app)
        val repository = SidewalkAuthRepository(app, halo, provider, logger)
        val connector = SidewalkBleConnector(app, DeviceScanner(app, repository, logger), logger)
        val registrar = DeviceRegistrar(provider, SidewalkApiClient.createService(app, "V2"), logger, halo)
        // runCatching around runBlocking turns an exception from register into the returned Result
        // instead of failing the helper.
        val result = runCatching {
            runBlocking {
                val filter = AuthMaterialFetcher(hexToByteString(smsn), repository)
                // Only the first element of the returned pair is kept, cast to the registered id.
                registrar.register(app, connector, filter, operation = DeviceOperation.RegisterV2, flexCodec = flex).first as WirelessSidewalkId
            }
        }
        return Triple(endDevice, result, connector)
    }

    @Test
    fun aCloudErrorWithHaloCommandsRelaysThemBeforeTheStepFails() {
        // The cloud holds another key, so the device's answers fail its check and it orders a RESET.
        val (endDevice, result, connector) = register(ByteArray(16) { 9 })

        val error = result.exceptionOrNull()
        assertTrue("$error", error is RegisterStepError12)
        assertTrue(error!!.message!!, error.message!!.startsWith("Failed to register at step 12:"))
        // Commands 1, 2, 3: the capability query, one answered challenge, then the reset the cloud
        // ordered.
        assertEquals(listOf(1, 2, 3), endDevice.commands)
        // A failed registration leaves the BLE connection closed.
        assertFalse(connector.isConnected)
    }
}
