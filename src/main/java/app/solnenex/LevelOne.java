/*
 * Singleton Level fixed at level 1, reached through INSTANCE.
 */
package app.solnenex;

public final class LevelOne extends Level {
    public static final LevelOne INSTANCE = new LevelOne();

    public LevelOne() {
        super(1);
    }
}
