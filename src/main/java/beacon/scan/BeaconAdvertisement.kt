/*
 * Holds the decoded fields of a Sidewalk beacon advertisement and compares them by value. The
 * derived flags classify the beacon: deviceMode 1 marks long format, and a long-format beacon with
 * payload type 4 is the only unrecognized case.
 */
package beacon.scan

import app.util.HexByteFormatter
import com.amazon.sidewalk.device.BeaconInfo
import java.util.Objects

public class BeaconAdvertisement(
    public val advFormatVersion: TransportLabel,
    public val payloadType: Int,
    public val batteryLevel: Int,
    public val deviceMode: Int,
    public val flags: Int,
    public val frameIndicator: Int,
    public val txId: String,
    public val specificPayload: ByteArray,
    public val apId: String?,
    public val rawId: String?,
) {
    public val isLongFormat: Boolean
        get() = deviceMode == 1

    public val isRecognized: Boolean
        get() = !isLongFormat || payloadType != 4

    public val isFrameIndicatorZero: Boolean
        get() = frameIndicator == 0

    /** The device mode the beacon advertises (its deviceMode code). */
    public val status: BeaconInfo.DeviceMode
        get() = BeaconInfo.DeviceMode.values().getOrElse(deviceMode) { BeaconInfo.DeviceMode.Reserved }

    /**
     * Comparison is by content: advFormatVersion by its name and specificPayload by its
     * HexByteFormatter string, since ByteArray equality is by reference. Two separate arrays
     * holding the same bytes therefore compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BeaconAdvertisement) return false
        return other.advFormatVersion.name == this.advFormatVersion.name &&
            other.payloadType == this.payloadType &&
            other.batteryLevel == this.batteryLevel &&
            other.deviceMode == this.deviceMode &&
            other.flags == this.flags &&
            other.frameIndicator == this.frameIndicator &&
            other.txId == this.txId &&
            other.specificPayload.joinToString("", transform = HexByteFormatter) == this.specificPayload.joinToString("", transform = HexByteFormatter) &&
            other.apId == this.apId &&
            other.rawId == this.rawId
    }

    /**
     * Hashes the same fields in the same form as equals, so equal instances always produce equal
     * hash codes.
     */
    override fun hashCode(): Int =
        Objects.hash(
            advFormatVersion.name,
            payloadType,
            batteryLevel,
            deviceMode,
            flags,
            frameIndicator,
            txId,
            specificPayload.joinToString("", transform = HexByteFormatter),
            apId,
            rawId,
        )
}
