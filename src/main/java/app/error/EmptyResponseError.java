/*
 * Shared server response error with code 201. INSTANCE is annotated as never null.
 */
package app.error;

import org.jetbrains.annotations.NotNull;

public final class EmptyResponseError extends ServerResponseError {
    @NotNull
    public static final EmptyResponseError INSTANCE = new EmptyResponseError();

    public EmptyResponseError() {
        super(201);
    }
}
