/*
 * Checks under Robolectric that an alarm armed through SidewalkGatewayManager.scheduleAlarm fires
 * into SidewalkGatewayReceiver, and that the receiver arms the following alarm with the same
 * location flag and network environment it was given.
 */
package com.amazon.sidewalk

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import app.gateway.SidewalkGatewayManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SidewalkGatewayReceiverTest {
    @Test
    fun theAlarmReachesTheManifestsReceiverWhichArmsTheNextWithBothExtras() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        SidewalkGatewayManager.scheduleAlarm(app, true, NetworkEnvironment.Prod, SystemClock.elapsedRealtime() + 1000)

        // The broadcast goes to the receiver the manifest declares; with no auth provider it only
        // logs and arms the next alarm, fifteen minutes on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        // Idling the main looper runs the broadcast that the fired alarm queued; without it the
        // receiver would not yet have logged or rescheduled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("SidewalkGatewayAndroid").any { it.msg == "No SidewalkAuthProvider provided to execute gateway uplink." })

        // single() also proves the fired alarm was consumed and exactly one new alarm is pending.
        val next = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type)
        // 900,000 ms is the fifteen minutes; comparing against a fresh elapsedRealtime relies on
        // idle() leaving Robolectric's clock where it was.
        assertEquals(SystemClock.elapsedRealtime() + 900_000, next.triggerAtTime)
        val intent = shadowOf(next.operation).savedIntent
        assertEquals(SidewalkGatewayReceiver::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("allowUplinkWithLocation", false))
        assertEquals(NetworkEnvironment.Prod, intent.getSerializableExtra("environment"))
    }
}
