/*
 * Implementations supply a token asynchronously, wrapped in a SidewalkResult. The companion holds
 * two internal dispatchers, one for auth work and one for timeouts, each backed by its own cached
 * thread pool.
 */
package com.amazon.sidewalk.authentication

import com.amazon.sidewalk.result.SidewalkResult

import java.util.concurrent.Executors

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Represents an authorization provider.
 */
public interface SidewalkAuthProvider {

    /**
     * Returns a token for the application.
     */
    public suspend fun getToken(): SidewalkResult<String>

    public companion object {
        // Created once when the companion is initialized, and shared by every provider
        // implementation.
        internal val AUTH_DISPATCHER: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()
        internal val TIMEOUT_DISPATCHER: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

        // How long fetchAuthToken waits for getToken before it gives up.
        internal const val AUTH_TOKEN_TIMEOUT_MS: Long = 5000L
    }
}
