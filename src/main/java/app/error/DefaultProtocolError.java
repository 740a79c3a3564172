/*
 * Shared server response error with code 201. INSTANCE is annotated as never null.
 */
package app.error;

import org.jetbrains.annotations.NotNull;

public final class DefaultProtocolError extends ServerResponseError {
    @NotNull
    public static final DefaultProtocolError INSTANCE = new DefaultProtocolError();

    public DefaultProtocolError() {
        super(201);
    }
}
