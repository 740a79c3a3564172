/*
 * Derives the 16-byte session key of a secure connect from the X25519 shared secret, the two
 * nonces and the two public keys. It is the two-step key derivation of NIST SP 800-56C with
 * AES-CMAC: the phone's nonce followed by the end node's (24 bytes, an AES-192 key) is the salt
 * that extracts a key-derivation key from the shared secret, which is then expanded as in
 * SP 800-108 counter mode (one block: counter 1, empty label, 00, the phone's public key followed
 * by the end node's as context, the length 128 in bits). Both ends pass the phone's values first.
 */
package crypto

import crypto.util.AesCmacUtils

object KeyDerivation {
    fun deriveSessionKey(
        localPublicKey: ByteArray,
        enPublicKey: ByteArray,
        localNonce: ByteArray,
        enNonce: ByteArray,
        sharedSecret: ByteArray,
    ): ByteArray {
        val derivationKey = AesCmacUtils.cmac(localNonce + enNonce, sharedSecret)
        val fixedInput = byteArrayOf(1, 0) + localPublicKey + enPublicKey + byteArrayOf(0, 0x80.toByte())
        return AesCmacUtils.cmac(derivationKey, fixedInput)
    }
}
