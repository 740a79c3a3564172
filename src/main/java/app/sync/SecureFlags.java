/*
 * Flag pair whose skipUplink is always false and whose getDownlinks the caller chooses.
 */
package app.sync;

public final class SecureFlags extends FlagPair {
    public SecureFlags(boolean getDownlinks) {
        super(false, getDownlinks);
    }
}
