/*
 * The scan modes a device can be told to use, each with the code it is sent as. The declaration
 * order is the order of the codes: DownlinkSession reads the ordinal.
 */
package beacon.scan

enum class ScanMode(val code: Int) {
    UNSUPPORTED(0),
    HIGH_INTERVAL(1),
    HIGH_OFFSET_50MS(2),
    HIGH_OFFSET_100MS(3),
    HIGH_OFFSET_200MS(4),
    HIGH_OFFSET_400MS(5),
    HIGH_OFFSET_600MS(6),
    BALANCED_INTERVAL(32),
    BALANCED_OFFSET_50MS(33),
    BALANCED_OFFSET_100MS(34),
    BALANCED_OFFSET_200MS(35),
    BALANCED_OFFSET_400MS(36),
    BALANCED_OFFSET_600MS(37),
    LOW_INTERVAL(38),
}
