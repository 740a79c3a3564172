/*
 * Drives Sidewalk's register and factory-reset calls against a DeviceStandIn that advertises
 * beacons and a CloudStandIn HTTP server, with device.commands recording the device commands that
 * were answered. The fields build the shared setup in declaration order, and the init block adds
 * the account the cloud knows. sidewalk is declared after init, so it is built only once the
 * sidewalk.baseUrl property points at this test's server. tearDown stops the advertiser and the
 * server and clears the property, so the next test's init can point at a fresh server.
 */
package com.amazon.sidewalk

import app.solnenex.FlexCodecTest
import app.util.hexToByteString
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudRegistration
import hosts.CloudStandIn
import hosts.DeviceLink
import hosts.DeviceRegistration
import hosts.DeviceStandIn
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** Registration and factory-reset deregistration, through Sidewalk, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SidewalkRegisterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().start()
    private val flex = FlexCodecTest.codec(app)
    private val smsn = "7f23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    /**
     * The device's 16-byte key, 0, 5, 10 … 75, is the same key the cloud holds under
     * CloudRegistration.KEY below, so the registration checks agree.
     */
    private val key = ByteArray(16) { (it * 5).toByte() }
    private val standIn = DeviceStandIn("11:22:33:44:55:99", "SW-R")
    private val device = DeviceRegistration(DeviceLink(standIn, flex), smsn, key)
    private val account = CloudStandIn.Device(
        smsn, "e1f2a3b4c5", keys = mutableMapOf(CloudRegistration.KEY to key),
        txIds = mutableMapOf(System.currentTimeMillis() / 1000 + 900 to "0b0c0d0e0f"),
    )
    /** Registered, the device advertises its txId; out of box, its truncated SMSN (device mode 1). */
    private val registered = DeviceStandIn.Beacon(id = byteArrayOf(11, 12, 13, 14, 15), battery = 2)
    /**
     * Advertising device.beaconId with device mode 1 makes the device look out of box, so
     * registration is attempted.
     */
    private val outOfBox = DeviceStandIn.Beacon(id = device.beaconId, deviceMode = 1, battery = 2)

    init {
        // Must run before anything in the project touches the keystore.
        AndroidKeyStoreStandIn.install()
        DeviceScannerTest.allowScanning(app)
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        CloudRegistration(cloud, flex)
        cloud.devices += account
    }

    @After
    fun tearDown() {
        standIn.stopAdvertising()
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    private val sidewalk = Sidewalk(app, object : SidewalkAuthProvider {
        override suspend fun getToken() = SidewalkResult.Success(cloud.token)
    })

    @Test
    fun registerBySmsnSucceedsOnceThenFindsItRegisteredAndRefusesAMalformedSmsn() = runBlocking {
        standIn.advertise(outOfBox)
        // Out of box, the device is found by the SMSN it advertises: the truncated one.
        val truncated = hexToByteString(smsn)
        assertEquals(RegistrationDetail.RegistrationSucceeded, (sidewalk.registerDevice(truncated) as SidewalkResult.Success).value)
        // The capability query, then the challenge of every step that sends one, all answered.
        assertEquals(listOf(1, 2, 2, 2, 2, 2, 2), device.commands)

        standIn.advertise(registered)
        // The count stays at 7, so an already registered device is reported without sending it any
        // further command.
        assertEquals(RegistrationDetail.AlreadyRegistered, (sidewalk.registerDevice(truncated) as SidewalkResult.Success).value)
        assertEquals(7, device.commands.size)

        // A string that is not hex comes back as a Failure carrying InvalidInputError rather than
        // as a thrown exception.
        val malformed = sidewalk.registerDevice("7f-not-hex") as SidewalkResult.Failure
        assertTrue("${malformed.exception}", malformed.exception is SidewalkError.InvalidInputError)
    }

    @Test
    fun registerByTheScannedDeviceEmitsTheIdsTheCloudAssigned() = runBlocking {
        standIn.advertise(outOfBox)
        // withTimeout turns a device that is never found into a test failure instead of a hang.
        val scanned = withTimeout(5000) { sidewalk.scan().first() } as SidewalkResult.Success

        // single() requires the register flow to emit exactly one result and then complete.
        val result = withTimeout(20_000) { sidewalk.register(scanned.value).single() } as RegisterResult.Success
        assertEquals(account.endpointId, result.sidewalkId)
        // The wireless device id is expected to be the name-based (MD5, version 3) UUID of the
        // endpoint id's bytes.
        assertEquals(UUID.nameUUIDFromBytes(account.endpointId.toByteArray()).toString(), result.wirelessDeviceId)
    }

    @Test
    fun factoryResetBySmsnAndBySidewalkIdResetsTheDeviceAndRemovesItUnlessItNeverComesBack() = runBlocking {
        // Both reset forms run with the same setup: one by SMSN, one by Sidewalk id.
        for (reset in listOf<suspend () -> SidewalkResult<Unit>>(
            { sidewalk.deregisterDeviceFactoryReset(smsn) }, { sidewalk.deregisterFactoryReset(account.endpointId) },
        )) {
            // The previous iteration's reset removed the account, so it is added back before each
            // run.
            if (account !in cloud.devices) cloud.devices += account
            standIn.advertise(registered)
            val result = reset()
            assertTrue("$result", result is SidewalkResult.Success && cloud.devices.isEmpty())
        }
        // Each reset sent command 3 exactly once.
        assertEquals(listOf(3, 3), device.commands)

        // A device that never comes back out of box fails the reset.
        device.ignoresReset = true
        cloud.devices += account
        standIn.advertise(registered)
        val never = sidewalk.deregisterFactoryReset(account.endpointId) as SidewalkResult.Failure
        assertTrue("${never.exception}", never.exception is SidewalkError.FactoryResetError)
    }
}
