/*
 * Immutable pair of booleans, enabled and secure, fixed by subclass constructors: the kind of an
 * uplink, which UplinkSender sends as skipUplink and getDownlinks. AllFlags (no payload) sets both
 * flags, SecureFlags (a beacon event) only secure, DataUpdateUplink neither.
 */
package app.sync;

public abstract class FlagPair {
    public final boolean enabled;
    public final boolean secure;

    public FlagPair(boolean enabled, boolean secure) {
        this.enabled = enabled;
        this.secure = secure;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final boolean getSecure() {
        return this.secure;
    }
}
