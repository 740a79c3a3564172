/*
 * Stands in for Nordic's ble-ktx module (no.nordicsemi.android:ble-ktx), which no registry serves:
 * the suspend() forms the project calls on Nordic BLE requests. Each enqueues the request, resumes
 * when it is done and throws what it failed with: DeviceDisconnectedException,
 * BluetoothDisabledException, RequestFailedException(request, status) or
 * InvalidRequestException(request). Cancelling the coroutine cancels a request that can be
 * cancelled.
 */
package no.nordicsemi.android.ble.ktx

import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.ReadRssiRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.TimeoutableRequest
import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun Request.suspend() = await { }

suspend fun WriteRequest.suspend(): Data {
    var sent: Data? = null
    with { _, data -> sent = data }
    return await { sent ?: Data() }
}

suspend fun ReadRssiRequest.suspend(): Int {
    var rssi = 0
    with { _, value -> rssi = value }
    return await { rssi }
}

private suspend fun <T> Request.await(result: () -> T): T = suspendCancellableCoroutine { continuation ->
    if (this is TimeoutableRequest) continuation.invokeOnCancellation { cancel() }
    setHandler(null)
        .invalid { continuation.resumeWithException(InvalidRequestException(this)) }
        .fail { _, status ->
            continuation.resumeWithException(
                when (status) {
                    FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
                    FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
                    else -> RequestFailedException(this, status)
                }
            )
        }
        .done { continuation.resume(result()) }
        .enqueue()
}
