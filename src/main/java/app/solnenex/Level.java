/*
 * Base for level singletons, each holding one fixed integer level.
 */
package app.solnenex;

public abstract class Level {
    public final int level;

    public Level(int i) {
        this.level = i;
    }

    public final int getLevel() {
        return this.level;
    }
}
