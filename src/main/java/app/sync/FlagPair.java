/*
 * Immutable pair of booleans, skipUplink and getDownlinks, fixed by subclass constructors: the kind
 * of an uplink, which UplinkSender sends as those two flags. AllFlags (no payload) sets both
 * flags, SecureFlags (a beacon event) only getDownlinks, DataUpdateUplink neither.
 */
package app.sync;

public abstract class FlagPair {
    public final boolean skipUplink;
    public final boolean getDownlinks;

    public FlagPair(boolean skipUplink, boolean getDownlinks) {
        this.skipUplink = skipUplink;
        this.getDownlinks = getDownlinks;
    }

    public final boolean getSkipUplink() {
        return this.skipUplink;
    }

    public final boolean getGetDownlinks() {
        return this.getDownlinks;
    }
}
