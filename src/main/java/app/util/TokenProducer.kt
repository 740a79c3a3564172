/*
 * Suspends until the auth provider's getToken returns, then sends that value, unchanged, into the
 * given producer channel.
 */
package app.util

import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import kotlinx.coroutines.channels.ProducerScope

internal class TokenProducer(private val authProvider: SidewalkAuthProvider) {
    suspend fun produce(scope: ProducerScope<Any?>) {
        scope.send(authProvider.getToken())
    }
}
