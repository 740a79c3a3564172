/*
 * Decorates a Flow so that its items reach the caller through a MessageCollector wrapped around
 * the caller's collector, while emission stays with the source.
 */
package com.amazon.sidewalk.internal.d2d;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DeviceStateFlow implements Flow {
    public final Flow flow;

    public DeviceStateFlow(Flow flow2) {
        this.flow = flow2;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = flow.collect(new MessageCollector(collector), continuation);
        // Forwards the suspension marker; completion is reported as Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
