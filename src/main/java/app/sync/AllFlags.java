/*
 * Shared flag pair with both the enabled and the secure flag set to true.
 */
package app.sync;

public final class AllFlags extends FlagPair {
    public static final AllFlags INSTANCE = new AllFlags();

    public AllFlags() {
        super(true, true);
    }
}
