/*
 * A stage of the scan pipeline that collects the enabled-state flow through a
 * DeviceFilterCollector. That collector is handed the scanner, the three text values and the
 * channel selector given at construction. A new collector is built on every collect call, so
 * per-collection state lives in the collector while these fields are shared by all collections.
 * Suspension is passed on exactly as the upstream reports it.
 */
package beacon.scan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class CombinedFlow implements Flow {
    public final EnabledFlow upstream;
    public final DeviceScanner scanner;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final FilterType selector;

    public CombinedFlow(EnabledFlow enabledFlow, DeviceScanner deviceScanner, String firstText, String secondText, String thirdText, FilterType channelSelector) {
        this.upstream = enabledFlow;
        this.scanner = deviceScanner;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.selector = channelSelector;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new DeviceFilterCollector(flowCollector, this.scanner, this.firstText, this.secondText, this.thirdText, this.selector), continuation);

        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect :
                Unit.INSTANCE;
    }
}
