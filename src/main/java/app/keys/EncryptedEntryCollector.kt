/*
 * Reads a hex-encoded IV and ciphertext from a Preferences snapshot, stored under "<alias>.iv" and
 * "<alias>.data", and emits them downstream as a byte-array pair. Each incoming snapshot yields
 * exactly one pair, or a wrapped error if either entry is absent.
 */
package app.keys

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import app.error.LoadTokenError
import kotlinx.coroutines.flow.FlowCollector
import java.util.Locale

class EncryptedEntryCollector(
    private val collector: FlowCollector<Pair<ByteArray, ByteArray>>,
    private val keyAlias: String
) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val iv: String = value[stringPreferencesKey("${keyAlias}.iv")]
            ?: throw LoadTokenError(MissingIvFactory(keyAlias))
        val data: String = value[stringPreferencesKey("${keyAlias}.data")]
            ?: throw LoadTokenError(MissingKeyFactory(keyAlias))

        // Every two hex characters become one byte: "0AFF" splits into "0A" and "FF", giving 10
        // and 255, which toByte stores as -1.
        val ivByteArray = iv.chunked(2).map {
            Integer.parseInt(it.uppercase(Locale.ROOT), 16).toByte()
        }.toByteArray()

        val dataByteArray = data.chunked(2).map {
            Integer.parseInt(it.uppercase(Locale.ROOT), 16).toByte()
        }.toByteArray()

        collector.emit(Pair(ivByteArray, dataByteArray))
    }
}
