/*
 * Maps a scan failure to a failure result and emits it when the throwable is one of four known
 * precondition errors. Every throwable is first written to the owner's logger at error level,
 * whether or not anything is emitted.
 */
package app.bridge

import app.error.BluetoothPoweredOffError
import app.error.GpsDisabledError
import app.error.LocationPermissionError
import app.error.NetworkLocationDisabledError
import app.util.logResult
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class ScanFailureHandler(
    private val owner: SidewalkClient
) {
    /**
     * Emitting suspends, so this must run in the coroutine collecting the flow.
     */
    suspend operator fun invoke(collector: FlowCollector<SidewalkResult<*>>, throwable: Throwable) {
        owner.logger.log(SidewalkLogLevel.ERROR, "Scan failed, error=$throwable")

        // Only known scan preconditions are reported downstream; other failures are just logged
        val error = when (throwable) {
            is BluetoothPoweredOffError -> SidewalkError.BluetoothPoweredOff
            is GpsDisabledError -> SidewalkError.GPSProviderDisabled
            is NetworkLocationDisabledError -> SidewalkError.NetworkProviderDisabled
            is LocationPermissionError -> SidewalkError.LocationPermissionDenied
            else -> null
        }

        if (error != null) {
            // What is emitted is the value logResult returns, logged with the client tag and the
            // scan label.
            val result = SidewalkResult.Failure(error).logResult(owner.logger, TagProvider.getTag(), "scan")
            collector.emit(result)
        }
    }
}
