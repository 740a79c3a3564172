/*
 * Singleton Level fixed at level 1, reached through INSTANCE.
 */
package app.solnenex;

public final class CipherModeFlex extends Level {
    public static final CipherModeFlex INSTANCE = new CipherModeFlex();

    public CipherModeFlex() {
        super(1);
    }
}
