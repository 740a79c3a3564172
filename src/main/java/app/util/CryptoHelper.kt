/*
 * Supplies boot-relative time, random byte arrays and X25519 key pairs; the nonce and byte helpers
 * build a new SecureRandom on each call, while key generation draws from the shared
 * X25519Utils.random.
 */
package app.util

import android.os.SystemClock
import crypto.util.X25519Utils
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

object CryptoHelper {

    /**
     * Counts from boot, including deep sleep, so it is unaffected by wall-clock changes.
     */
    fun elapsedRealtime(): Long {
        return SystemClock.elapsedRealtime()
    }

    /** Generate 12 cryptographically secure random bytes. */
    fun randomNonce(): ByteArray {
        val random = SecureRandom()
        return ByteArray(12).apply { random.nextBytes(this) }
    }

    /** Generate arbitrary random bytes with the given length. */
    fun randomBytes(length: Int): ByteArray {
        val random = SecureRandom()
        return ByteArray(length).apply { random.nextBytes(this) }
    }

    /**
     * Generate a new X25519 key-pair (private, public).
     * Both keys are 32-byte arrays.
     */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val rawPriv = ByteArray(32).apply { X25519Utils.random.nextBytes(this) }
        val pub = ByteArray(32)
        // The public key is the curve base point multiplied by the private scalar.
        X25519.scalarMultBase(rawPriv, 0, pub, 0)
        return rawPriv to pub
    }
}
