/*
 * Holds the decoded fields of a Sidewalk beacon advertisement and compares them by value. The
 * derived flags classify the beacon: kind 1 marks long format, and a long-format beacon with
 * payload type 4 is the only unrecognized case.
 */
package beacon.scan

import app.util.HexByteFormatter
import com.amazon.sidewalk.device.BeaconInfo
import java.util.Objects

public class BeaconAdvertisement(
    public val advFormatVersion: TransportLabel,
    public val payloadType: Int,
    public val counter: Int,
    public val kind: Int,
    public val flags: Int,
    public val mode: Int,
    public val txId: String,
    public val specificPayload: ByteArray,
    public val extraI: String?,
    public val extraJ: String?,
) {
    public val isLongFormat: Boolean
        get() = kind == 1

    public val isRecognized: Boolean
        get() = !isLongFormat || payloadType != 4

    public val isModeZero: Boolean
        get() = mode == 0

    /** The device mode the beacon advertises (its kind). */
    public val status: BeaconInfo.DeviceMode
        get() = BeaconInfo.DeviceMode.values().getOrElse(kind) { BeaconInfo.DeviceMode.Reserved }

    /**
     * Comparison is by content: advFormatVersion by its name and specificPayload by its
     * HexByteFormatter string, since ByteArray equality is by reference. Two separate arrays
     * holding the same bytes therefore compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BeaconAdvertisement) return false
        return other.advFormatVersion.name == this.advFormatVersion.name &&
            other.payloadType == this.payloadType &&
            other.counter == this.counter &&
            other.kind == this.kind &&
            other.flags == this.flags &&
            other.mode == this.mode &&
            other.txId == this.txId &&
            other.specificPayload.joinToString("", transform = HexByteFormatter) == this.specificPayload.joinToString("", transform = HexByteFormatter) &&
            other.extraI == this.extraI &&
            other.extraJ == this.extraJ
    }

    /**
     * Hashes the same fields in the same form as equals, so equal instances always produce equal
     * hash codes.
     */
    override fun hashCode(): Int =
        Objects.hash(
            advFormatVersion.name,
            payloadType,
            counter,
            kind,
            flags,
            mode,
            txId,
            specificPayload.joinToString("", transform = HexByteFormatter),
            extraI,
            extraJ,
        )
}
