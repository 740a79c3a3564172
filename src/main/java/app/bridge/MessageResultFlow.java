/*
 * Decorates another Flow so that every collection goes through a MessageResultCollector wrapped
 * around the caller's collector, while the source flow still does the emitting.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MessageResultFlow implements Flow {
    public final Flow source;

    public MessageResultFlow(Flow flow) {
        this.source = flow;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = source.collect(new MessageResultCollector(collector), continuation);
        // Returns the suspension marker unchanged, otherwise Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
