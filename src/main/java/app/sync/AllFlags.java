/*
 * Shared flag pair with both skipUplink and getDownlinks set to true.
 */
package app.sync;

public final class AllFlags extends FlagPair {
    public static final AllFlags INSTANCE = new AllFlags();

    public AllFlags() {
        super(true, true);
    }
}
