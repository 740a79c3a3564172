/*
 * Launches a metrics upload in the caller's scope unless one is already running or the coverage
 * test lock is set.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.error.TestInProgress
import app.error.UploadInProgressError

/**
 * Send callback to start a metrics upload, waiting up to timeoutMillis for each read
 */
internal class CoverageSendCallback(private val session: DeviceSession, val timeoutMillis: Long) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (session.job?.isActive == true) throw UploadInProgressError.INSTANCE
        if (session.coverageTestLock.get()) throw TestInProgress

        // The job is stored so the next call's active check rejects overlapping uploads.
        session.job = scope.launch {
            CoverageFlowWrapper(session, timeoutMillis).invoke()
        }
    }
}
