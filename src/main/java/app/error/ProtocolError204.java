/*
 * Shared server response error that carries code 204 and nothing else.
 */
package app.error;

public final class ProtocolError204 extends ServerResponseError {
    public static final ProtocolError204 INSTANCE = new ProtocolError204();

    public ProtocolError204() {
        super(204);
    }
}
