/*
 * Immutable pair of booleans, enabled and secure, fixed by subclass constructors. AllFlags sets
 * both flags, while SecureFlags sets only secure.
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
