/*
 * Which store a txId is looked up in: the time-seeded one, the counter-seeded one, or both.
 */
package app.norveto

enum class BaseType {
    TIME_BASE,
    COUNTER_BASE,
    BOTH_TIME_COUNTER_BASE,
}
