/*
 * Handles a gateway broadcast by reading the location-uplink flag and the network environment from
 * the intent. It then either logs an error or starts the gateway manager in an IO coroutine. On
 * both paths it schedules another alarm fifteen minutes later, passing the same flag and
 * environment.
 */
package com.amazon.sidewalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import app.gateway.SidewalkGatewayManager

import com.amazon.sidewalk.authentication.SidewalkAuthProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Custom broadcast receiver for the Sidewalk gateway service.
 */
public class SidewalkGatewayReceiver() : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // When the extra is absent, the flag defaults to false.
        val allowUplinkWithLocation: Boolean = intent.getBooleanExtra("allowUplinkWithLocation", false)
        // The safe cast makes a missing extra, or one that is not a NetworkEnvironment, fall back
        // to Prod.
        val env = (intent.getSerializableExtra("environment") as? NetworkEnvironment) ?: NetworkEnvironment.Prod

        val authProvider: SidewalkAuthProvider? = null
        if (authProvider == null) {
            SidewalkGatewayManager.logger.log(SidewalkLogLevel.ERROR, "No SidewalkAuthProvider provided to execute gateway uplink.")
            // 1000 * 60 * 15 = 900,000 ms. This Int product is widened to Long when it is added to
            // the elapsed-realtime clock.
            val inFifteenMins = SystemClock.elapsedRealtime() + 1000 * 60 * 15
            SidewalkGatewayManager.scheduleAlarm(context.applicationContext, allowUplinkWithLocation, env, inFifteenMins)
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    SidewalkGatewayManager.start(context.applicationContext, authProvider, allowUplinkWithLocation, env)
                } finally {
                    // Schedule alarm for 15 minutes from now
                    val nextAlarm: Long = SystemClock.elapsedRealtime() + 1000 * 60 * 15
                    // Because this runs in finally, the next alarm is scheduled even if start
                    // throws or the coroutine is cancelled.
                    SidewalkGatewayManager.scheduleAlarm(context.applicationContext, allowUplinkWithLocation, env, nextAlarm)
                }
            }
        }
    }
}
