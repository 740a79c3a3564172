/*
 * Suspend callable that returns its integer argument unchanged.
 */
package com.amazon.sidewalk.internal.d2d.coverage

class IntSupplierLambda {
    suspend operator fun invoke(value: Int): Int = value
}
