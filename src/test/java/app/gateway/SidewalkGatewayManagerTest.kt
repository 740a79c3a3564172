/*
 * Robolectric tests that start SidewalkGatewayManager against CloudStandIn, reached through the
 * sidewalk.baseUrl property, with two advertising DeviceStandIn devices. setUp registers both
 * devices with the cloud, wraps each in a DeviceGateway, and starts their beacons. tearDown stops
 * the beacons and the cloud and clears the property. The first test checks uplinks, a delivered
 * downlink and the kept time delta. The second checks that a wrong echo of the nonce stops a
 * TimeSyncTask before any time reaches the device.
 */
package app.gateway

import android.location.Location
import android.location.LocationManager
import app.bridge.AndroidSidewalkLogger
import app.error.InvalidServerResponseError
import app.keys.SidewalkAccountManager
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodecTest
import app.state.SidewalkBleConnector
import app.sync.TimeSyncTask
import beacon.scan.DeviceScanner
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.result.SidewalkResult
import com.google.gson.JsonObject
import hosts.CloudGateway
import hosts.CloudStandIn
import hosts.DeviceGateway
import hosts.DeviceLink
import hosts.DeviceStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SidewalkGatewayManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().start()
    private val flex = FlexCodecTest.codec(app)
    private val gateway = CloudGateway(cloud, flex)
    private val logger = AndroidSidewalkLogger()
    private val provider = object : SidewalkAuthProvider {
        override suspend fun getToken() = SidewalkResult.Success(cloud.token)
    }

    // A device telling the time (time-based txId 0102030405) and one counting (counter txId
    // 0A0B0C0D0E), each with its link layers and gateway part.
    private val telling = CloudStandIn.Device("01".repeat(32), "ep-a", txIds = mutableMapOf(System.currentTimeMillis() / 1000 + 900 to "0102030405"))
    /**
     * The counting device's txId is keyed by 7 rather than by a time. Only this device is expected
     * to receive the cloud's time in the first test.
     */
    private val counting = CloudStandIn.Device("02".repeat(32), "ep-b", txIds = mutableMapOf(7L to "0a0b0c0d0e"), seedType = "counter")
    private lateinit var a: DeviceGateway
    private lateinit var b: DeviceGateway

    @Before
    fun setUp() {
        DeviceScannerTest.allowScanning(app)
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        cloud.devices += listOf(telling, counting)
        // Address bytes 1..5 and 10..14, read as hex, are the devices' txIds 0102030405 and
        // 0A0B0C0D0E. The beacons below advertise the same bytes as their ids.
        a = DeviceGateway(DeviceLink(DeviceStandIn("11:22:33:44:55:66", "SW-A"), flex, address = byteArrayOf(1, 2, 3, 4, 5)), telling, flex)
        b = DeviceGateway(DeviceLink(DeviceStandIn("11:22:33:44:55:77", "SW-B"), flex, address = byteArrayOf(10, 11, 12, 13, 14)), counting, flex)
        a.link.device.advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), frameIndicator = 0))
        b.link.device.advertise(DeviceStandIn.Beacon(id = byteArrayOf(10, 11, 12, 13, 14), frameIndicator = 1))
    }

    @After
    fun tearDown() {
        a.link.device.stopAdvertising()
        b.link.device.stopAdvertising()
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    /**
     * Returns the first deviceInfo entry of the first body item's data, where each uplink carries
     * its general eventType and deviceId.
     */
    private fun JsonObject.device(): JsonObject =
        getAsJsonArray("body")[0].asJsonObject["data"].asJsonObject.getAsJsonArray("deviceInfo")[0].asJsonObject

    /**
     * Current seconds counted from CloudGateway.GPS_EPOCH. The test reads it before and after the
     * pass to bound the time the device is sent.
     */
    private val gps get() = System.currentTimeMillis() / 1000 - CloudGateway.GPS_EPOCH

    @Test
    fun aPassSyncsCountingDevicesUplinksEveryBeaconAndDeliversDownlinks() = runBlocking {
        // The cloud's clock runs 100 s ahead, so the kept delta should be 100, with up to 2 s
        // allowed for the test's own run time.
        gateway.offsetSeconds = 100
        // A downlink of bytes 7, 7 waits in the cloud for the telling device's txId. a.downlinks
        // later shows that it arrived.
        gateway.hold("0102030405", 5, 0x10D, byteArrayOf(7, 7))
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.6; longitude = -122.3; time = 1 })

        val before = gps
        SidewalkGatewayManager.start(app, provider, true, NetworkEnvironment.Prod)

        // Each scanned device's beacon went up once, and the one the cloud held a message for
        // got it, answered, and its answer went up as a data update.
        val events = gateway.uplinks.map { it.device()["general"].asJsonObject.let { g -> g["eventType"].asString to g["deviceId"].asString } }
        // Uplink device ids come back as uppercase hex (0A0B0C0D0E), even though the counting
        // device was registered with lowercase.
        assertEquals(
            setOf("Sidewalk.reportBeaconEvent" to "0102030405", "Sidewalk.reportBeaconEvent" to "0A0B0C0D0E", "Sidewalk.dataUpdate" to "0102030405"),
            events.toSet(),
        )
        // The set check alone would hide a repeated uplink. The size of 3 also proves that each
        // event went up only once.
        assertEquals(3, events.size)
        assertArrayEquals(byteArrayOf(7, 7), a.downlinks.single().asl!!.payload)
        val update = gateway.uplinks.single { it.device()["general"].asJsonObject["eventType"].asString == "Sidewalk.dataUpdate" }
        assertEquals(a.scanMode, update.device()["data"].asJsonObject["applicationId"].asInt)
        assertEquals(47.6, update.getAsJsonArray("body")[0].asJsonObject["data"].asJsonObject
            .getAsJsonArray("gatewayInfo")[0].asJsonObject["location"].asJsonObject["latitude"].asDouble, 0.0)

        // The counting device was told the cloud's time, and the delta was kept.
        val delta = app.getSharedPreferences("time_delta_pref", 0).getLong("delta", 0)
        // 0 is the default when no delta was stored, so a missing write also fails this range.
        assertTrue("delta $delta", delta in 100..102)
        // Bounds for the time sent: the earliest is the pre-start reading plus the 100 s offset,
        // and the latest is the current reading plus 102.
        assertTrue(b.times.single() in before + 100..gps + 102)
        assertTrue(a.times.isEmpty())
    }

    @Test
    fun timeSyncRefusesAnEchoThatIsNotItsNonce() = runBlocking {
        // Each echoed byte is the nonce byte plus one, with 0xFF wrapping to 0x00, so the echo
        // never equals the nonce.
        gateway.echo = { nonce -> nonce.map { (it + 1).toByte() }.toByteArray() }
        val repository = SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger)
        val scanner = DeviceScanner(app, repository, logger)
        // Filtering on ep-b finds the counting device. withTimeout throws if nothing turns up
        // within 5000 ms.
        val peripheral = withTimeout(5000) { scanner.scanOnce(endpointIdFilter = "ep-b") }
        val registrar = EdgeDeviceRegistrar(
            provider, SidewalkApiClient.createService(app, "V2"), logger,
            SidewalkAccountManager(app, AuthApi.create(), RingClientsApiService.create(), provider, logger), repository,
        )
        val task = TimeSyncTask(
            app, provider, peripheral, HaloApiClient.createApi(app), SidewalkBleConnector(app, scanner, logger), repository,
            logger, registrar, DeregisterStrategy.DEFAULT,
        )

        assertTrue(runCatching { task.run() }.exceptionOrNull() is InvalidServerResponseError)
        // The wait gives any late write to the device time to land before the checks that none did
        // and that get-time was never requested.
        delay(500)
        assertTrue(b.times.isEmpty())
        assertTrue(cloud.requests.none { it.path!!.endsWith("end-node/get-time") })
    }
}
