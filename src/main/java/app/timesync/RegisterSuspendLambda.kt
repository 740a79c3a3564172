/*
 * Runs one registration step as a two-argument suspend lambda: invoke takes an id list and a
 * continuation, builds a fresh copy through create, and starts it. The body gathers the first id,
 * the strategy's reset timeout, the manager's bluetooth connector, the Chunker and the
 * ConfigSpec's endpoint id and SMSN, and passes them all to factoryResetDevice.b. A resume
 * after b suspends only checks the outcome.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import app.state.SidewalkBleConnector
import app.stream.Chunker
import beacon.scan.ConfigSpec
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.internal.register.l_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class RegisterSuspendLambda(
    val factoryResetDevice: l_2,
    val resetTimeoutMillis: DeregisterStrategy,
    val owner: TimeSyncManager,
    val bleManager: Chunker,
    val deviceInfo: ConfigSpec,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<Any?, Any?, Any?> {
    var label = 0

    /** Id list passed to [invoke]; its first entry is handed to the registrar. */
    var ids: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun create(`value`: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Every call gets a new instance with the same captured values, so separate invocations
        // never share ids or label.
        val k = RegisterSuspendLambda(
            factoryResetDevice,
            resetTimeoutMillis,
            owner,
            bleManager,
            deviceInfo,
            completion as Continuation<Any?>
        )
        k.ids = `value`
        return k as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts throw ClassCastException unless p1 is a List or null and p2 is a Continuation.
        return (create(
            `value` = p1 as List<*>?,
            completion = p2 as Continuation<*>
        ) as RegisterSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        val result: String?
        val tmp1: Int
        val tmp2: SidewalkBleConnector
        val tmp3: Chunker
        val tmp4: String?
        val tmp5: String?
        when (label) {
            // Label 0 is the first run; getOrThrow rethrows any failure passed in.
            0 -> outcome.getOrThrow()
            // Label 1 means b suspended and has now resumed; a failed outcome is rethrown,
            // otherwise the lambda finishes with Unit.
            1 -> {
                outcome.getOrThrow()
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        @Suppress("UNCHECKED_CAST")
        result = (this.ids as List<String>).first()
        tmp1 = resetTimeoutMillis.resetTimeoutMillis()
        tmp2 = owner.bluetooth
        tmp3 = bleManager
        tmp4 = deviceInfo.endpointId
        tmp5 = deviceInfo.smsn
        // Set before the call so that, if b suspends, the later resume lands in the label 1
        // branch.
        label = 1
        if (factoryResetDevice.b(
                result,
                tmp1,
                tmp2,
                tmp3,
                tmp4,
                tmp5,
                this
            ) === COROUTINE_SUSPENDED
        ) return COROUTINE_SUSPENDED
        // When b completes without suspending, its result is dropped and Unit is returned.
        return Unit
    }
}
