/*
 * Function0 that returns the same Throwable given at construction on every invoke and never throws
 * it.
 */
package app.util;

import kotlin.jvm.functions.Function0;

public final class ThrowableSupplier implements Function0 {
    public final Throwable throwable;

    public ThrowableSupplier(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final Object invoke() {
        return this.throwable;
    }
}
