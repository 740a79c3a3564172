/*
 * A suspending refresh operation, called with a continuation in Kotlin's calling convention.
 */
package beacon;

import kotlin.coroutines.Continuation;

public interface Refreshable {
    Object refresh(Continuation continuation);
}
