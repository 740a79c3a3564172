/*
 * Computes an AES-CMAC tag over data under key with Bouncy Castle's CMAC and AES engine.
 */
package crypto.util

import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter

object AesCmacUtils {
    fun cmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = CMac(AESEngine())
        // The key must be 16, 24 or 32 bytes or AES init rejects it.
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        // macSize here is the AES block size, so the tag is 16 bytes.
        val tag = ByteArray(mac.macSize)
        mac.doFinal(tag, 0)
        return tag
    }
}
