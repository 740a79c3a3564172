/*
 * Shared singleton Level fixed at level 0, reached through INSTANCE.
 */
package app.solnenex;

public final class LevelZero extends Level {
    public static final LevelZero INSTANCE = new LevelZero();

    public LevelZero() {
        super(0);
    }
}
