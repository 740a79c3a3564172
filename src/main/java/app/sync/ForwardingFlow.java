/*
 * Cold flow: on each collect it wraps the downstream collector in a FilterCollector, which passes
 * on only the scanned devices (ScannedDevice), and collects the upstream flow into it, so no work
 * starts before collection.
 */
package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import beacon.scan.ScannedDevice;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ForwardingFlow implements Flow<ScannedDevice> {
    public final Flow<?> upstream;

    public ForwardingFlow(Flow<?> upstream) {
        this.upstream = upstream;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public final Object collect(FlowCollector<? super ScannedDevice> flowCollector, Continuation<? super Unit> continuation) {
        Object collect = this.upstream.collect(new FilterCollector(flowCollector), continuation);
        // Handing back the suspension marker lets the caller suspend and resume later. Otherwise
        // collection has finished and Unit is returned.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
