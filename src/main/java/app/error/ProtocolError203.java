/*
 * Shared server response error that carries code 203 and nothing else.
 */
package app.error;

public final class ProtocolError203 extends ServerResponseError {
    public static final ProtocolError203 INSTANCE = new ProtocolError203();

    public ProtocolError203() {
        super(203);
    }
}
