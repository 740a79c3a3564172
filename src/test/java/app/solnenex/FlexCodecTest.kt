/*
 * Checks FlexCodec in both directions: frames built by encodeSecurely and encodeFlex decode back
 * to the same payload and header fields under the same key, and a frame with one byte changed is
 * refused with LinkDecryptError. The companion's codec() builds the codec from an application, a
 * SidewalkAuthRepository over a HaloApiClient API, a token provider that always succeeds, and one
 * AndroidSidewalkLogger shared by the repository and the codec. The connector and connection tests
 * call codec() too, so one construction serves every test that needs a codec. The header checks
 * read fields by number, so they fix which field numbers the encoder must write.
 */
package app.solnenex

import android.app.Application
import app.bridge.AndroidSidewalkLogger
import app.error.LinkDecryptError
import app.frame.ByteArraySource
import app.norveto.SidewalkAuthRepository
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlexCodecTest {

    companion object {
        /** The codec as the library builds it (context, auth repository, logger). */
        fun codec(app: Application = RuntimeEnvironment.getApplication()): FlexCodec {
            val logger = AndroidSidewalkLogger()
            // The provider never suspends and never fails, so every token fetch made through this
            // repository yields the same string.
            val provider = object : SidewalkAuthProvider {
                override suspend fun getToken() = SidewalkResult.Success("token")
            }
            return FlexCodec(app, SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger), logger)
        }
    }

    private val codec = codec()
    private val key = ByteArray(16) { it.toByte() }
    /**
     * 40 payload bytes, each i*7 cut to a byte (index 39 gives 273, stored as 17);
     * alteredFramesAreRefused depends on exactly this count to find the tag.
     */
    private val asl = ByteArray(40) { (it * 7).toByte() }
    private val phone = SourceAddress(byteArrayOf(0x27))
    private val device = DstMulticast(byteArrayOf(1, 2, 3, 4, 5))

    /**
     * Two lower-case hex digits per byte, so a byte sequence can be looked for as a substring of
     * another.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun securedFramesRoundTrip() = runBlocking {
        val frame = codec.encodeSecurely(phone, device, LevelOne.INSTANCE, key, asl, "ep-1")
        // The first 8 plaintext bytes must not appear anywhere in the frame, which shows
        // encodeSecurely hides the payload rather than only signing it.
        assertFalse(hex(frame).contains(hex(asl.copyOf(8))))
        val packet = codec.decode(ByteArraySource(frame), key)
        assertArrayEquals(asl, packet.payload)
        assertArrayEquals(byteArrayOf(0x27), packet.sourceId)
        // Header field 1 carries the destination's 5 bytes, and field 27 holds a single byte 1 for
        // this call.
        assertArrayEquals(device.payload, packet.header[1].data)
        assertArrayEquals(byteArrayOf(1), packet.header[27].data)
        // Authenticated only (ENCR_ENA 0) under a 5-byte key; a sequence number of 2^31 and more
        // keeps its 4 bytes.
        val authKey = byteArrayOf(9, 8, 7, 6, 5)
        // The header fields are passed explicitly here, unlike in encodeSecurely, so field 4 and
        // field 33 take exactly the values given.
        val signed = codec.encodeFlex(
            phone, device, authKey, asl,
            SolneNexFactory.ofByte(4, 0), SolneNexFactory.ofVarLength(33, 0x80000005.toInt()),
        )
        val read = codec.decode(ByteArraySource(signed), authKey)
        assertArrayEquals(asl, read.payload)
        // 0x80000005.toInt() is negative as an Int (-2147483643), yet it reads back as 80 00 00
        // 05, so the variable-length field is written from the raw 32-bit pattern with its top bit
        // kept.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0, 0, 5), read.header[33].data)
    }

    @Test
    fun alteredFramesAreRefused() {
        val frame = codec.encodeSecurely(phone, device, LevelZero.INSTANCE, key, asl, "ep-1")
        // The tag's last byte sits just before the 40 payload bytes.
        val tagAltered = frame.copyOf().also { it[it.size - 41] = (it[it.size - 41] + 1).toByte() }
        // runBlocking sits inside the lambda because assertThrows takes a plain function and
        // decode suspends; the error must come out of decode itself.
        assertThrows(LinkDecryptError::class.java) { runBlocking { codec.decode(ByteArraySource(tagAltered), key) } }
        // With field 4 at 0 the payload is not encrypted and forms the frame's last bytes, so
        // changing the final byte alters the payload and leaves the tag alone.
        val signed = codec.encodeFlex(phone, device, key, asl, SolneNexFactory.ofByte(4, 0))
        val payloadAltered = signed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(LinkDecryptError::class.java) { runBlocking { codec.decode(ByteArraySource(payloadAltered), key) } }
    }
}
