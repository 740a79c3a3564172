/*
 * Wraps a Flow together with a DeviceSession. Each collection passes through a new
 * CoverageEventCollector built from the downstream collector and that session, and the wrapped
 * flow does the emitting.
 */
package com.amazon.sidewalk.internal.d2d;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DeviceFlow implements Flow {
    public final Flow flow;
    public final DeviceSession session;

    public DeviceFlow(Flow flow2, DeviceSession session2) {
        this.flow = flow2;
        this.session = session2;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = flow.collect(new CoverageEventCollector(collector, this.session), continuation);
        // A suspended result is returned unchanged so the coroutine resumes later, and a finished
        // one becomes Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
