/*
 * Pairs a key with its value bytes and serializes them as a header followed by the data, and also
 * gives a readable hex form for logging. The header packs a two-bit size class with the six-bit
 * key, and adds a length byte only when the data size is not 1, 2 or 4.
 */
package app.solnenex

import app.frame.BitWriter
import app.frame.PayloadBuffer

class SolneNexElement(val key: Int, val data: ByteArray) {
    /**
     * Computed once on first access, so later changes to the data array are not reflected.
     */
    val encoded: ByteArray by lazy { encode(this) }

    companion object {
        private fun encode(element: SolneNexElement): ByteArray {
            val buffer = PayloadBuffer()
            val writer = BitWriter(buffer)

            // Size classes 0, 1 and 2 stand for 1, 2 and 4 data bytes, and class 3 means the
            // length follows as its own byte.
            when (element.data.size) {
                1    -> writer.writeBits(0, 2)
                2    -> writer.writeBits(1, 2)
                4    -> writer.writeBits(2, 2)
                else -> writer.writeBits(3, 2)
            }
            // Only six bits are written, so keys range from 0 to 63, and together with the size
            // class this fills eight bits.
            writer.writeBits(element.key, 6)
            when (val dataLen = element.data.size) {
                // Sizes 1, 2 and 4 are implied by the class, so nothing extra is written. A
                // 16-byte auth tag under key 35 gets class 3, key 35, length 16, and then its 16
                // bytes.
                1, 2, 4 -> 0
                else    -> writer.writeByte(dataLen)
            }
            writer.emitBuffer(element.data)
            writer.flush()
            return buffer.data
        }
    }

    override fun toString(): String {
        val label = when(key) {
            1 -> "FLEX_KEY_DST"
            2 -> "FLEX_KEY_DST_FRMT"
            3 -> "FLEX_KEY_ACK_REQ"
            4 -> "FLEX_KEY_ENCR_ENA"
            5 -> "FLEX_KEY_AUTH_CODE_SZ"
            6 -> "FLEX_KEY_RESP_REQ"
            7 -> "FLEX_KEY_SEQN_SZ"
            8 -> "FLEX_KEY_SEQN"
            9 -> "FLEX_KEY_LINK_FOR_TX"
            10 -> "FLEX_KEY_RETRIES"
            11 -> "FLEX_KEY_RSSI"
            12 -> "FLEX_KEY_SNR"
            13 -> "FLEX_KEY_CARRIER_OFFSET"
            14 -> "FLEX_KEY_RX_GCS_TSTAMP"
            15 -> "FLEX_SEC_ENABLED"
            16 -> "FLEX_KEY_SRC"
            17 -> "FLEX_KEY_SRC_FRMT"
            18 -> "FLEX_KEY_PROTOCOL_VER"
            19 -> "FLEX_KEY_SUPPRESS_BCAST_ACK"
            20 -> "FLEX_KEY_SLEEPY_DEVICE"
            21 -> "FLEX_KEY_CHANNEL_NUMBER"
            22 -> "FLEX_KEY_PHY_MODE"
            23 -> "FLEX_KEY_NETWORK_CAPABILITY"
            24 -> "FLEX_KEY_AVG_NOISE"
            25 -> "FLEX_KEY_RX_TSTAMP_SEC"
            26 -> "FLEX_KEY_RX_TSTAMP_NANO_SEC"
            27 -> "FLEX_KEY_SEC_REF"
            28 -> "FLEX_KEY_SEC_REF_COUNTER_VAL"
            29 -> "FLEX_KEY_PROCESSING_DELAY_MS"
            30 -> "FLEX_KEY_SEC_TOPOLOGY"
            31 -> "FLEX_KEY_NACK_MSG"
            32 -> "FLEX_KEY_RF_FRAME_PROTO_VRSN"
            33 -> "FLEX_KEY_LL_SEQ_NUM"
            34 -> "FLEX_KEY_PASS_THROUGH_PLD"
            35 -> "FLEX_KEY_AUTH_TAG"
            36 -> "FLEX_KEY_RX_WINDOW_INTERVAL"
            37 -> "FLEX_KEY_BCN_TIME"
            38 -> "FLEX_KEY_INNER_SRC_FRMT"
            39 -> "FLEX_KEY_INNER_SRC"
            40 -> "FLEX_KEY_DEVICE_PROFILE_ID"
            41 -> "FLEX_KEY_INNER_DST_FRMT"
            42 -> "FLEX_KEY_INNER_DST"
            43 -> "FLEX_KEY_IS_DATA_ASL_FORMATTED"
            63 -> "FLEX_KEY_FRAGMENT_DATA"
            else -> "Unknown"
        }
        val hexValue = this.data.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
        // Key 4 with data 00 prints as (04) FLEX_KEY_ENCR_ENA: 00.
        return "(${"%02x".format(this.key)}) $label: $hexValue"
    }
}
