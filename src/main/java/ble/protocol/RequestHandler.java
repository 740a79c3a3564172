/*
 * A suspending handler for a parsed packet; it returns a result or the suspension marker.
 */
package ble.protocol;

import kotlin.coroutines.Continuation;

public interface RequestHandler {
    Object handle(ParsedPacket parsedPacket, Continuation continuation);
}
