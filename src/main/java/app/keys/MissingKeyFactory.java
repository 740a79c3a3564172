/*
 * Builds a Throwable naming the key alias that had no data, and returns it rather than throwing
 * it, so the caller decides whether to throw.
 */
package app.keys;

import kotlin.jvm.functions.Function0;

public final class MissingKeyFactory implements Function0<Throwable> {
    public final String keyAlias;

    public MissingKeyFactory(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public final Throwable create() {
        return new Throwable("Data is not found by given keyAlias: " + keyAlias);
    }

    @Override
    public final Throwable invoke() {
        return create();
    }
}
