/*
 * Flag pair whose enabled flag is always false and whose secure flag the caller chooses.
 */
package app.sync;

public final class SecureFlags extends FlagPair {
    public SecureFlags(boolean secure) {
        super(false, secure);
    }
}
