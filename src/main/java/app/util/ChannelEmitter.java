/*
 * FlowCollector that forwards each emitted value into a producer's channel through send, so the
 * emitting coroutine suspends while the channel cannot take the value.
 */
package app.util;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.FlowCollector;

public final class ChannelEmitter implements FlowCollector {
    public final ProducerScope producer;

    @Override
    public final Object emit(Object t, Continuation continuation) {
        Object result;
        // Returning the suspension marker makes emit suspend too; any other result means the send
        // completed.
        if ((result = producer.send(t, continuation)) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
    public ChannelEmitter(ProducerScope producer) {
        this.producer = producer;
    }
}
