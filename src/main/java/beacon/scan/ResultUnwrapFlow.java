/*
 * Collects the mapping stage through a ResultUnwrapCollector, so downstream collectors receive
 * only what that collector forwards. The constructors chain the stages in this order: MappingFlow,
 * then ResultUnwrapFlow, AuthMaterialSyncFlow, DeviceFilterFlow and finally DistinctFlow.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ResultUnwrapFlow implements Flow {
    public final MappingFlow upstream;

    public ResultUnwrapFlow(MappingFlow mappingFlow) {
        this.upstream = mappingFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new ResultUnwrapCollector(flowCollector), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
