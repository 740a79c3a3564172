/*
 * Builds a top-level Diplomat message. buildDiplomat creates the builder, runs the caller's block,
 * and then reads the final message, datatype and bodies. addBody may be called repeatedly, and
 * each body is appended in order.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat

internal class DiplomatBuilder(
    val sequenceNumber: Int,
    val source: String,
    val context: Diplomat.Context
) {
    var message: String = "Passthru"
    var datatype: String = "PassthruType"
    /**
     * Bodies accumulate across all addBody calls and are handed to the Diplomat without
     * reordering.
     */
    val bodies = mutableListOf<Diplomat.Body>()

    /**
     * Each lambda gets its own BodyBuilder, and its data must be configured before the body is
     * appended.
     */
    fun addBody(vararg lambdas: BodyBuilder.() -> Unit) {
        lambdas.forEach {
            val builder = BodyBuilder()
            it(builder)
            bodies.add(
                Diplomat.Body(
                    data = builder.data,
                    target = builder.target,
                    type = builder.type,
                    zid = builder.correlationId,
                )
            )
        }
    }
}


/**
 * message and datatype keep "Passthru" and "PassthruType" unless the block reassigns them.
 */
internal fun buildDiplomat(sequenceNumber: Int, source: String, context: Diplomat.Context, block: DiplomatBuilder.() -> Unit): Diplomat {
    val builder = DiplomatBuilder(sequenceNumber, source, context)
    builder.block()
    return Diplomat(
        msg = builder.message,
        datatype = builder.datatype,
        seq = builder.sequenceNumber,
        src = builder.source,
        body = builder.bodies,
        context = builder.context
    )
}
