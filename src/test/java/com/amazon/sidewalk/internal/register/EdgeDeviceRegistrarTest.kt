package com.amazon.sidewalk.internal.register

import app.bridge.AndroidSidewalkLogger
import app.error.DeferredOpFault2
import app.error.DeferredOpFault5
import app.keys.SidewalkAccountManager
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodecTest
import app.state.SidewalkBleConnector
import beacon.DeviceFilter
import beacon.scan.DeviceScanner
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudRegistration
import hosts.CloudStandIn
import hosts.DeviceLink
import hosts.DeviceRegistration
import hosts.DeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class EdgeDeviceRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = AndroidSidewalkLogger()
    private val cloud = CloudStandIn().start()
    private val smsn = "3c23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    private val flex = FlexCodecTest.codec(app)
    private val device: DeviceStandIn
    private val endDevice: DeviceRegistration
    private val connector: SidewalkBleConnector
    private val registrar: EdgeDeviceRegistrar

    init {
        AndroidKeyStoreStandIn.install()
        DeviceScannerTest.allowScanning(app)
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        CloudRegistration(cloud, flex)
        device = DeviceStandIn("11:22:33:44:55:66", "SW-1")
        endDevice = DeviceRegistration(DeviceLink(device, flex), smsn, ByteArray(16))
        // A registered device, advertising its time-based txId 0102030405 (valid for 15 minutes).
        cloud.devices += CloudStandIn.Device(smsn, "ep-1", txIds = mutableMapOf(System.currentTimeMillis() / 1000 + 900 to "0102030405"))
        device.advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), battery = 2))
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val repository = SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger)
        val authApi = AuthApi.create()
        val accounts = SidewalkAccountManager(app, authApi, RingClientsApiService.create(), provider, logger)
        connector = SidewalkBleConnector(app, DeviceScanner(app, repository, logger), logger)
        registrar = EdgeDeviceRegistrar(provider, SidewalkApiClient.createService(app, "V2"), logger, accounts, repository)
    }

    @After
    fun tearDown() {
        device.stopAdvertising()
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    private fun unregisterRequests() = cloud.requests.filter { it.path == "/public/v1/Halo/UnregisterEdgeDeviceV2" }.map { it.body.clone().readUtf8() }

    @Test
    fun deregistersInTheCloudOnlyAndFailsForAnUnknownEndpoint() = runBlocking {
        registrar.unregisterDevice(DeviceFilter("ep-1"))
        assertEquals(listOf("""{"endpointId":"ep-1","deviceResetRequired":true,"isCommandRequired":false}"""), unregisterRequests())
        assertTrue(cloud.devices.isEmpty())

        val error = runCatching { registrar.unregisterDevice(DeviceFilter("ep-1")) }.exceptionOrNull()
        assertTrue("$error", error is DeferredOpFault2)
        assertTrue(endDevice.commands.isEmpty())
    }

    @Test
    fun resetsTheDeviceOverBleThenDeregistersItOnceItIsOutOfBox() = runBlocking {
        registrar.registerDevice(connector, DeviceFilter("ep-1"), 10_000)

        assertEquals(listOf(3), endDevice.commands)
        assertEquals(listOf(true, false), unregisterRequests().map { it.contains("\"isCommandRequired\":true") })
        assertTrue(cloud.devices.isEmpty())
        assertTrue(!connector.isConnected)
    }

    @Test
    fun aDeviceThatNeverComesBackOutOfBoxFailsAtTheOobeStep() = runBlocking {
        endDevice.ignoresReset = true
        val error = runCatching { registrar.registerDevice(connector, DeviceFilter("ep-1"), 3_000) }.exceptionOrNull()

        assertTrue("$error", error is DeferredOpFault5)
        assertEquals(listOf(3), endDevice.commands)
        // The device is left registered in the cloud.
        assertEquals(1, unregisterRequests().size)
        assertEquals(1, cloud.devices.size)
    }
}
