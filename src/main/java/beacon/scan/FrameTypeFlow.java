/*
 * Collects the mapping stage through a ResultUnwrapCollector, so downstream collectors receive
 * only what that collector forwards. The constructors chain the stages in this order: MappingFlow,
 * then FrameTypeFlow, EnabledFlow, CombinedFlow and finally DistinctFlow.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class FrameTypeFlow implements Flow {
    public final MappingFlow upstream;

    public FrameTypeFlow(MappingFlow mappingFlow) {
        this.upstream = mappingFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new ResultUnwrapCollector(flowCollector), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
