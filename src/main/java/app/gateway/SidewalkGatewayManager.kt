/*
 * The gateway's process-wide part, which SidewalkGatewayReceiver calls: the gateway-tagged logger,
 * the alarm whose broadcast brings the receiver back with the same two extras, and one gateway
 * pass (start), which builds the cloud clients, scanner and registrar a GatewayAction takes and
 * runs it.
 */
package app.gateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.bridge.AndroidSidewalkLogger
import app.keys.SidewalkAccountManager
import app.norveto.SidewalkAuthRepository
import app.sync.GatewayAction
import app.util.LocationReader
import app.util.RangeCounter
import app.util.execute
import beacon.scan.DeviceScanner
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.SidewalkGatewayReceiver
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar

object SidewalkGatewayManager {
    /** Logs under the gateway tag; an app may set its delegate. */
    val logger = AndroidSidewalkLogger()

    /**
     * Sets an inexact alarm at triggerAtMillis on the elapsed-realtime clock, the receiver's time
     * base, whose broadcast comes back to SidewalkGatewayReceiver with the same location flag and
     * environment. One request code serves every call, so a new alarm replaces the pending one.
     */
    fun scheduleAlarm(
        context: Context,
        allowUplinkWithLocation: Boolean,
        environment: NetworkEnvironment,
        triggerAtMillis: Long,
    ) {
        val intent = Intent(context, SidewalkGatewayReceiver::class.java)
            .putExtra("allowUplinkWithLocation", allowUplinkWithLocation)
            .putExtra("environment", environment)
        val broadcast = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, broadcast)
    }

    /**
     * One gateway pass. The phone's location goes with the uplinks only when
     * allowUplinkWithLocation is set. Prod being the only environment, every client keeps its own
     * base URL. Failures are logged by the pass, not thrown.
     */
    suspend fun start(
        context: Context,
        authProvider: SidewalkAuthProvider,
        allowUplinkWithLocation: Boolean,
        environment: NetworkEnvironment,
    ) {
        logger.log(SidewalkLogLevel.INFO, "Gateway pass, environment=$environment, allowUplinkWithLocation=$allowUplinkWithLocation")
        val haloService = HaloApiClient.createApi(context)
        val authMaterialsSyncer = SidewalkAuthRepository(context, haloService, authProvider, logger)
        val accountManager =
            SidewalkAccountManager(context, AuthApi.create(), RingClientsApiService.create(), authProvider, logger)
        val registrar = EdgeDeviceRegistrar(
            authProvider, SidewalkApiClient.createService(context, "V2"), logger, accountManager, authMaterialsSyncer
        )
        GatewayAction(
            context,
            RangeCounter(RangeCounter.BYTE_RANGE),
            authProvider,
            DeviceScanner(context, authMaterialsSyncer, logger),
            haloService,
            authMaterialsSyncer,
            logger,
            registrar,
            DeregisterStrategy.DEFAULT,
            if (allowUplinkWithLocation) LocationReader(context) else null,
        ).execute()
    }
}
