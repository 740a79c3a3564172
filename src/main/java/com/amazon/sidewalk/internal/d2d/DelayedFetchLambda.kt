/*
 * Waits the BLE retry delay, then removes the stored key for smsn if the session is unconnected.
 */
package com.amazon.sidewalk.internal.d2d

import app.util.BleConstants
import kotlinx.coroutines.delay

internal suspend fun delayedFetch(svc: DeviceSession, smsn: String) {
    delay(BleConstants.RETRY_DELAY_MS)
    // Removal errors are swallowed by runCatching.
    if (!svc.bluetooth.bleManager.isConnected()) runCatching { svc.keyManager.removeStored(smsn) }
}
