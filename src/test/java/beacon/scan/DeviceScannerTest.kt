/*
 * Runs DeviceScanner against a CloudStandIn server and several advertising DeviceStandIns. setUp
 * points the library at the server through the sidewalk.baseUrl system property, adds one cloud
 * device whose txId 0102030405 is keyed to a time 900 s from now, and builds the scanner. tearDown
 * stops every advertiser and the server and clears the property. The tests check that a scan
 * resolves the registered and out-of-box beacons while passing over ones with a bad frame
 * indicator or version, that endpoint and SMSN filters keep only matching devices under MATCH_ONE
 * and MATCH_ALL, and that a scan with Bluetooth off fails with BluetoothPoweredOffError.
 * allowScanning is public so the connection test can grant the same phone state.
 */
package beacon.scan

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import app.bridge.AndroidSidewalkLogger
import app.error.BluetoothPoweredOffError
import app.norveto.SidewalkAuthRepository
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.result.SidewalkResult
import hosts.CloudStandIn
import hosts.DeviceStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class DeviceScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built; JUnit 4 builds a new instance for each test, so
     * each test gets its own server.
     */
    private val cloud = CloudStandIn().start()
    private lateinit var scanner: DeviceScanner
    private val smsn = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"

    // A registered device (time txId 0102030405), an out-of-box one, one whose beacon has an
    // invalid frame indicator and one whose beacon doesn't parse.
    private val registered = DeviceStandIn("11:22:33:44:55:66", "SW-A")
    private val outOfBox = DeviceStandIn("11:22:33:44:55:77", "SW-C")
    private val broken = DeviceStandIn("11:22:33:44:55:88", "SW-B")
    private val malformed = DeviceStandIn("11:22:33:44:55:99", "SW-D")

    @Before
    fun setUp() {
        allowScanning(app)
        // Set before the API client is created later in this method.
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        // The time key is in seconds (currentTimeMillis / 1000) plus 900.
        cloud.devices += CloudStandIn.Device(smsn, "ep-a", txIds = mutableMapOf(System.currentTimeMillis() / 1000 + 900 to "0102030405"))
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val logger = AndroidSidewalkLogger()
        scanner = DeviceScanner(app, SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger), logger)
    }

    companion object {
        /** What a scan needs of the phone: Bluetooth on, its permissions, both location providers. */
        fun allowScanning(app: Application) {
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
            // Scanning needs the location permission and the Android 12 Bluetooth scan and connect
            // permissions granted together.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
    }

    @After
    fun tearDown() {
        listOf(registered, outOfBox, broken, malformed).forEach { it.stopAdvertising() }
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    private fun advertiseAll() {
        // The id bytes are the txId that setUp stored for smsn, so the cloud can resolve this
        // beacon to ep-a.
        registered.advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), frameIndicator = 0, battery = 2))
        // The endpoint id the scan reports for this device is the hex of these id bytes,
        // B555555555, and deviceMode 1 is reported as DeviceMode.OOBE.
        outOfBox.advertise(DeviceStandIn.Beacon(id = byteArrayOf(0xB5.toByte(), 0x55, 0x55, 0x55, 0x55), deviceMode = 1))
    }

    /** The devices a scan with these filters emits within 1.5 s. */
    private fun scanned(endpointId: String = "", smsn: String = "", type: FilterType) = runBlocking {
        val found = mutableListOf<ScannedDevice>()
        withTimeoutOrNull(1500) { scanner.startScan(endpointIdFilter = endpointId, smsnFilter = smsn, filterType = type).collect { found += it } }
        found.map { it.name }.toSet()
    }

    @Test
    fun scanResolvesEachBeaconPastBadOnes() = runBlocking {
        broken.advertise(DeviceStandIn.Beacon(frameIndicator = 3))
        malformed.advertise(DeviceStandIn.Beacon(version = 5))
        // take(2) ends the scan after two devices, so the two bad beacons must not be counted
        // among them.
        val devices = async { scanner.startScan().take(2).toList() }
        // The half-second wait lets the bad beacons be seen before the good ones start, so the
        // scan has to pass over them first.
        delay(500)  // the bad beacons reach the scan first
        advertiseAll()
        // Sorted by name, so a is SW-A and c is SW-C whichever arrived first.
        val (a, c) = withTimeout(5000) { devices.await() }.sortedBy { it.name }

        assertEquals(listOf("SW-A", "ep-a", "A123456789", smsn, "11:22:33:44:55:66"), listOf(a.name, a.endpointId, a.smsn, a.fullSmsn, a.device.address))
        assertEquals(BeaconInfo.BatteryLevel.Normal, ScannedDevice.toSidewalkDevice(a).beaconInfo.batteryLevel)
        assertEquals(listOf("SW-C", "B555555555"), listOf(c.name, c.endpointId))
        assertEquals(BeaconInfo.DeviceMode.OOBE, ScannedDevice.toSidewalkDevice(c).beaconInfo.deviceMode)
    }

    @Test
    fun filtersKeepOnlyTheDevicesTheyName() {
        advertiseAll()
        // Under MATCH_ONE, a device passes if any given filter matches.
        assertEquals(setOf("SW-A"), scanned(endpointId = "ep-a", type = FilterType.MATCH_ONE))
        // The lower-case SMSN filter still admits SW-C, whose endpoint id is upper-case, while
        // ep-a admits SW-A.
        assertEquals(setOf("SW-A", "SW-C"), scanned(endpointId = "ep-a", smsn = "b555555555", type = FilterType.MATCH_ONE))
        assertEquals(setOf("SW-A"), scanned(endpointId = "ep-a", smsn = smsn, type = FilterType.MATCH_ALL))
        // Under MATCH_ALL both filters must match one device, and ep-a and B555555555 belong to
        // different devices, so nothing passes.
        assertEquals(emptySet<String>(), scanned(endpointId = "ep-a", smsn = "B555555555", type = FilterType.MATCH_ALL))
    }

    @Test
    fun scanWithBluetoothOffFails() = runBlocking {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        // The failure is the singleton itself, checked by identity.
        assertSame(BluetoothPoweredOffError.INSTANCE, runCatching { scanner.scanOnce(endpointIdFilter = "ep-a") }.exceptionOrNull())
    }
}
