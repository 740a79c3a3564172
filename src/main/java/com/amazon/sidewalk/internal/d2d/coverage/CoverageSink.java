/*
 * Collector that casts every emitted value to CoverageRecord and passes it to the
 * CoverageProcessor's processMessage, so the processor does all the handling.
 */
package com.amazon.sidewalk.internal.d2d.coverage;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class CoverageSink implements FlowCollector {
    public final CoverageProcessor processor;

    public CoverageSink(CoverageProcessor coverageProcessor) {
        this.processor = coverageProcessor;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // A value of any other type fails here with a ClassCastException before it reaches the
        // processor; a suspending processor's marker is passed back unchanged.
        Object processMessage = this.processor.processMessage((CoverageRecord) obj, continuation);
        return processMessage == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? processMessage : Unit.INSTANCE;
    }
}
