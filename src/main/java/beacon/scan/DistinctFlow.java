/*
 * The dedup stage over the combined flow: every collection wraps the downstream collector in a
 * DedupCollector.
 */
package beacon.scan;

import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DistinctFlow implements Flow<ScannedDevice> {
    public final DeviceFilterFlow upstream;
    /**
     * The same set instance goes to every DedupCollector, so anything stored in it persists across
     * repeated collect calls on this flow.
     */
    public final LinkedHashSet seen;

    public DistinctFlow(DeviceFilterFlow deviceFilterFlow, LinkedHashSet linkedHashSet) {
        this.upstream = deviceFilterFlow;
        this.seen = linkedHashSet;
    }

    @Override
    public final Object collect(FlowCollector<? super ScannedDevice> flowCollector, Continuation<? super Unit> continuation) {
        Object collect = this.upstream.collect(new DedupCollector(flowCollector, this.seen), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
