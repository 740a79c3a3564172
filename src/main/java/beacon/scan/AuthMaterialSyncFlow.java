/*
 * Collects the frame-type stage through an AuthMaterialSyncCollector, which also receives the
 * scanner and the rethrowRequestError flag. The flag is fixed at construction, so a different setting needs a
 * new AuthMaterialSyncFlow. Each collect call builds a fresh collector from these shared fields.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class AuthMaterialSyncFlow implements Flow {
    public final ResultUnwrapFlow upstream;
    public final DeviceScanner scanner;
    public final boolean rethrowRequestError;

    public AuthMaterialSyncFlow(ResultUnwrapFlow resultUnwrapFlow, DeviceScanner deviceScanner, boolean rethrowRequestError) {
        this.upstream = resultUnwrapFlow;
        this.scanner = deviceScanner;
        this.rethrowRequestError = rethrowRequestError;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new AuthMaterialSyncCollector(flowCollector, this.scanner, this.rethrowRequestError), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
