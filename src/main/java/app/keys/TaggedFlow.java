/*
 * Each collect wraps the caller's collector and the stored key alias in a new
 * EncryptedEntryCollector and collects upstream into it, so the caller receives only what that
 * wrapper passes on.
 */
package app.keys;

import androidx.datastore.preferences.core.Preferences;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Collects the [upstream] flow through an EncryptedEntryCollector bound to [keyAlias].
 */
public final class TaggedFlow implements Flow<Pair<byte[], byte[]>> {
    public final Flow<Preferences> upstream;
    public final String keyAlias;

    public TaggedFlow(Flow<Preferences> upstream, String keyAlias) {
        this.upstream = upstream;
        this.keyAlias = keyAlias;
    }

    @Override
    public final Object collect(FlowCollector<? super Pair<byte[], byte[]>> collector, Continuation<? super Unit> continuation) {
        Object result;
        // A suspension marker goes back unchanged so the coroutine can resume; any other result
        // means upstream finished.
        if ((result = upstream.collect(new EncryptedEntryCollector(collector, keyAlias), continuation)) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
