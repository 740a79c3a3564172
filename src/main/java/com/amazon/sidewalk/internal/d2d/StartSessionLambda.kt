/*
 * When invoked with a coroutine scope, it suspends in the session router's runLoop.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.CoroutineScope

class StartSessionLambda(val owner: D2dSession) {
    suspend operator fun invoke(scope: CoroutineScope) {
        this.owner.router.runLoop()
    }
}
