/*
 * A stage of the scan pipeline that collects the enabled-state flow through a
 * DeviceFilterCollector. That collector is handed the scanner, the three text values and the
 * filter type given at construction. A new collector is built on every collect call, so
 * per-collection state lives in the collector while these fields are shared by all collections.
 * Suspension is passed on exactly as the upstream reports it.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DeviceFilterFlow implements Flow {
    public final AuthMaterialSyncFlow upstream;
    public final DeviceScanner scanner;
    public final String nameFilter;
    public final String endpointIdFilter;
    public final String smsnFilter;
    public final FilterType filterType;

    public DeviceFilterFlow(AuthMaterialSyncFlow authMaterialSyncFlow, DeviceScanner deviceScanner, String nameFilter, String endpointIdFilter, String smsnFilter, FilterType filterType) {
        this.upstream = authMaterialSyncFlow;
        this.scanner = deviceScanner;
        this.nameFilter = nameFilter;
        this.endpointIdFilter = endpointIdFilter;
        this.smsnFilter = smsnFilter;
        this.filterType = filterType;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new DeviceFilterCollector(flowCollector, this.scanner, this.nameFilter, this.endpointIdFilter, this.smsnFilter, this.filterType), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
