/*
 * Adapts a DistinctFlow into a Flow. Each collect wraps the downstream collector in a fresh
 * DeviceResultCollector and hands collection to the upstream flow.
 */
package app.bridge;

import beacon.scan.DistinctFlow;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DeviceResultFlow implements Flow {
    public final DistinctFlow upstream;

    public DeviceResultFlow(DistinctFlow flow) {
        this.upstream = flow;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = upstream.collect(new DeviceResultCollector(collector), continuation);
        // If the upstream suspended, its marker is returned unchanged so the coroutine can resume
        // later; otherwise collection has finished and Unit is returned.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
