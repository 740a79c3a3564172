/*
 * Pairs a source Flow with a SidewalkClient so that collection runs through a
 * SidewalkConnectionRegisterCollector built from the downstream collector and that client, while
 * the source does the emitting.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ConnectionRegisterLogFlow implements Flow {
    public final Flow source;
    public final SidewalkClient client;

    public ConnectionRegisterLogFlow(Flow flow, SidewalkClient client) {
        this.source = flow;
        this.client = client;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = source.collect(new SidewalkConnectionRegisterCollector(collector, client), continuation);
        // Forwards suspension; otherwise reports completion as Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
