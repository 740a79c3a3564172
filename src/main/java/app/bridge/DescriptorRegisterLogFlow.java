/*
 * Pairs a source Flow with a SidewalkClient. Each collect builds a new DescriptorRegisterCollector
 * from the caller's collector and that client, then delegates to the source flow.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DescriptorRegisterLogFlow implements Flow {
    public final Flow source;
    public final SidewalkClient client;

    public DescriptorRegisterLogFlow(Flow flow, SidewalkClient client) {
        this.source = flow;
        this.client = client;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = source.collect(new DescriptorRegisterCollector(collector, client), continuation);
        // The suspension marker is passed through as is, and a completed collect yields Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
