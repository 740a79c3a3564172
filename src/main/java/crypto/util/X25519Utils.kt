/*
 * Derives a 32-byte X25519 shared secret from a peer public key and a local private key by Bouncy
 * Castle scalar multiplication.
 */
package crypto.util

import java.security.SecureRandom

import org.bouncycastle.math.ec.rfc7748.X25519

object X25519Utils {
    fun x25519(publicKey: ByteArray, privateKey: ByteArray): ByteArray {
        val sharedSecret = ByteArray(32)
        random.nextBytes(sharedSecret)
        // Reads 32 bytes from each key at offset 0 and writes the whole result buffer.
        X25519.scalarMult(privateKey, 0, publicKey, 0, sharedSecret, 0)
        return sharedSecret
    }

    val random = SecureRandom()
}
