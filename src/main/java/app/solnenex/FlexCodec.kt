/*
 * Writes and reads flex frames: a header-length byte, the header elements (FlexParser and
 * SolneNexTable) and the payload. The header names the destination (1 DST, 2 DST_FRMT) and the
 * sender (16 SRC). The plain form stops there. The secured form is EAX under the given key
 * (AES-CTR encryption with an AES-CMAC tag over the nonce, the header and the ciphertext): the
 * nonce is the sender, the security reference (27 SEC_REF, the level) and its counter (28
 * SEC_REF_CTR), the header is every byte before the 16-byte tag, which goes last in the header as
 * element 35 AUTH_TAG. With 4 ENCR_ENA at 0 the payload travels in clear and the tag covers it
 * with the header. A key that is not 16 bytes becomes one as in RFC 4615 (AES-CMAC under a zero
 * key). Encoding failures are LinkEncodeError, header failures LinkDecodeError
 * and a frame whose tag does not verify LinkDecryptError.
 */
package app.solnenex

import android.content.Context
import app.error.LinkEncodeError
import app.error.LinkDecryptError
import app.frame.BitReader
import app.frame.ByteArraySource
import app.norveto.SidewalkAuthRepository
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import crypto.util.AesCmacUtils
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.EAXBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

class FlexCodec(
    context: Context,
    authRepository: SidewalkAuthRepository,
    private val logger: SidewalkLogging,
) {
    private companion object {
        const val TAG_KEY = 35
        const val TAG_SIZE = 16
    }

    /** SEC_REF_CTR of the frames this codec secures; a random start keeps nonces apart across codecs. */
    private val counter = AtomicInteger(SecureRandom().nextInt())

    /** Reads the header and leaves source at the payload; decrypt only tells the log what follows. */
    suspend fun readHeader(source: ByteArraySource, decrypt: Boolean): SolneNexTable =
        source.parseFlexHeader(logger).also {
            logger.log(SidewalkLogLevel.DEBUG, "Flex header, ${if (decrypt) "secured" else "plain"} payload:\n$it")
        }

    /** A whole frame; with a key the payload is verified and decrypted, without one it is taken as it is. */
    suspend fun decode(source: ByteArraySource, key: ByteArray?): Packet {
        val header = readHeader(source, key != null)
        return Packet(header, if (key == null) rest(source) else decodeSecurely(source, header, key))
    }

    /** The plaintext payload of the frame whose header readHeader has just read from source. */
    suspend fun decodeSecurely(source: ByteArraySource, header: SolneNexTable, key: ByteArray): ByteArray = try {
        val tag = header[TAG_KEY]
        val headerBytes = source.bytes.copyOfRange(0, source.position)
        val signed = headerBytes.size - tag.encoded.size
        check(signed > 0 && headerBytes.copyOfRange(signed, headerBytes.size).contentEquals(tag.encoded)) {
            "The auth tag is not the last header element"
        }
        val body = rest(source)
        if (encrypted(header)) eax(false, key, nonce(header), headerBytes.copyOf(signed), body + tag.data)
        else body.also { eax(false, key, nonce(header), headerBytes.copyOf(signed) + body, tag.data) }
    } catch (e: Throwable) {
        logger.log(SidewalkLogLevel.ERROR, "Flex decrypt failed: $e")
        throw LinkDecryptError { e }
    }

    fun encode(source: SourceAddress, destination: Destination, payload: ByteArray): ByteArray =
        frame(source, destination, null, payload)

    /** Encrypted and tagged under key at the given level (SEC_REF); endpointId names the device in the log. */
    fun encodeSecurely(
        source: SourceAddress,
        destination: Destination,
        level: Level,
        key: ByteArray,
        payload: ByteArray,
        endpointId: String,
    ): ByteArray {
        logger.log(SidewalkLogLevel.DEBUG, "Secure flex frame for $endpointId, level ${level.level}")
        return frame(
            source, destination, key, payload,
            SolneNexFactory.ofByte(4, 1),
            SolneNexFactory.ofByte(27, level.level),
            SolneNexFactory.ofUInt32(counter.getAndIncrement()),
        )
    }

    /** Tagged under authKey with the caller's own elements (which say whether to encrypt). */
    fun encodeFlex(
        source: SourceAddress,
        destination: Destination,
        authKey: ByteArray,
        payload: ByteArray,
        vararg elements: SolneNexElement,
    ): ByteArray = frame(source, destination, authKey, payload, *elements)

    private fun frame(
        source: SourceAddress,
        destination: Destination,
        key: ByteArray?,
        payload: ByteArray,
        vararg elements: SolneNexElement,
    ): ByteArray = try {
        val table = SolneNexTable(
            listOf(
                SolneNexFactory.ofBytes(1, destination.payload),
                SolneNexFactory.ofByte(2, destination.key),
                SolneNexFactory.ofBytes(16, source.bytes),
            ) + elements
        )
        if (key == null) {
            byteArrayOf(table.encoded.size.toByte()) + table.encoded + payload
        } else {
            // The tag element (key, length and 16 bytes) is counted in the length but written last.
            val header = byteArrayOf((table.encoded.size + 2 + TAG_SIZE).toByte()) + table.encoded
            val sealed = if (encrypted(table)) eax(true, key, nonce(table), header, payload)
            else payload + eax(true, key, nonce(table), header + payload, ByteArray(0))
            table.putAuthTag(sealed.copyOfRange(sealed.size - TAG_SIZE, sealed.size))
            header + table[TAG_KEY].encoded + sealed.copyOf(sealed.size - TAG_SIZE)
        }
    } catch (e: Throwable) {
        logger.log(SidewalkLogLevel.ERROR, "Flex encode failed: $e")
        throw LinkEncodeError { e }
    }

    private fun encrypted(header: SolneNexTable) = header[4].data.any { it != 0.toByte() }

    private fun nonce(header: SolneNexTable) = header[16].data + header[27].data + header[28].data

    private suspend fun rest(source: ByteArraySource) = BitReader(source).readBytes(source.available())

    /** EAX over AES: encrypting gives ciphertext and tag, decrypting takes them and checks the tag. */
    private fun eax(encrypt: Boolean, key: ByteArray, nonce: ByteArray, header: ByteArray, input: ByteArray): ByteArray {
        val aesKey = if (key.size == 16) key else AesCmacUtils.cmac(ByteArray(16), key)
        val cipher = EAXBlockCipher(AESEngine())
        cipher.init(encrypt, AEADParameters(KeyParameter(aesKey), TAG_SIZE * 8, nonce, header))
        val out = ByteArray(cipher.getOutputSize(input.size))
        cipher.doFinal(out, cipher.processBytes(input, 0, input.size, out, 0))
        return out
    }
}
