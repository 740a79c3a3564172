/*
 * Builds a new Throwable reporting that no IV exists for the stored key alias on each invoke,
 * returning it without throwing.
 */
package app.keys;

import kotlin.jvm.functions.Function0;

public final class MissingIvFactory implements Function0<Throwable> {
    public final String keyAlias;

    public MissingIvFactory(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public final Throwable create() {
        return new Throwable("IV is not found by given keyAlias: " + keyAlias);
    }

    @Override
    public final Throwable invoke() {
        return create();
    }
}
