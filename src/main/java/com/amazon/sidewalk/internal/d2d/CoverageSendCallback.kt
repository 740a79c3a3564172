/*
 * Launches a coverage upload in the caller's scope unless one is already running or the coverage
 * test lock is set.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.error.ResponseTimeout
import app.error.UploadInProgressError

/**
 * Send callback to start a coverage upload
 */
internal class CoverageSendCallback(private val session: D2dSession, val now: Long) :
    SendCallback {
    override suspend fun CoroutineScope.invoke() {
        if (session.job?.isActive == true) throw UploadInProgressError
        if (session.coverageTestLock.get()) throw ResponseTimeout

        // The job is stored so the next call's active check rejects overlapping uploads.
        session.job = launch {
            CoverageFlowWrapper(session, now).invoke()
        }
    }
}
