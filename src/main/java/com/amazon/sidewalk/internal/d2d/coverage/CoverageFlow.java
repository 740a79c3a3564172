/*
 * Routes collection of a source Flow through a new PingPongLogCollector wrapped around the
 * downstream collector, while the source flow still produces the values.
 */
package com.amazon.sidewalk.internal.d2d.coverage;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class CoverageFlow implements Flow {
    public final Flow flow;

    public CoverageFlow(Flow flow2) {
        this.flow = flow2;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = flow.collect(new PingPongLogCollector(collector), continuation);
        // The suspension marker passes through unchanged; otherwise collection has ended and Unit
        // is returned.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
