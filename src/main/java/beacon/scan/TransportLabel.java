/*
 * Maps a numeric transport index to a full name and a shorter label, both fixed at construction.
 */
package beacon.scan;

public final class TransportLabel {

    public final String name;
    public final String shortName;

    /**
     * Index 0 gives BLE for both names and 1 gives ASL for both. Index 2 gives UnifiedBLE with the
     * short name ASL. Any other value, negatives included, gives Reserved for both.
     */
    public TransportLabel(int index) {
        final String fullName;
        if (index != 0) {
            if (index != 1) {
                fullName = index != 2 ? "Reserved" : "UnifiedBLE";
            } else {
                fullName = "ASL";
            }
        } else {
            fullName = "BLE";
        }
        this.name = fullName;

        final String abbreviation;
        if (index != 0) {
            abbreviation = (index == 1 || index == 2) ? "ASL" : "Reserved";
        } else {
            abbreviation = "BLE";
        }
        this.shortName = abbreviation;
    }

}
