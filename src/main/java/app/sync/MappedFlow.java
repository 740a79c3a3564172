/*
 * Cold flow layered over a ForwardingFlow. Collecting it wraps the downstream collector in a
 * DeviceFetchCollector that holds the mapper, whose downlinkMessage each scanned device goes
 * through. Upstream values therefore pass through the
 * FilterCollector first and the DeviceFetchCollector second before they reach the caller's
 * collector.
 */
package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappedFlow implements Flow<GatewayAction.DeviceDownlinks> {
    public final GatewayAction mapper;
    public final ForwardingFlow source;

    public MappedFlow(ForwardingFlow source, GatewayAction mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public final Object collect(FlowCollector<? super GatewayAction.DeviceDownlinks> flowCollector, Continuation<? super Unit> continuation) {
        Object collect = this.source.collect(new DeviceFetchCollector(flowCollector, this.mapper), continuation);
        // The suspension marker is returned unchanged so the coroutine machinery can resume the
        // caller, and direct completion maps to Unit.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
