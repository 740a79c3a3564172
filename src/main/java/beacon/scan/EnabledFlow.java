/*
 * Collects the frame-type stage through an AuthMaterialSyncCollector, which also receives the
 * scanner and the enabled flag. The flag is fixed at construction, so a different setting needs a
 * new EnabledFlow. Each collect call builds a fresh collector from these shared fields.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class EnabledFlow implements Flow {
    public final FrameTypeFlow upstream;
    public final DeviceScanner scanner;
    public final boolean enabled;

    public EnabledFlow(FrameTypeFlow frameTypeFlow, DeviceScanner deviceScanner, boolean enabled) {
        this.upstream = frameTypeFlow;
        this.scanner = deviceScanner;
        this.enabled = enabled;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new AuthMaterialSyncCollector(flowCollector, this.scanner, this.enabled), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
