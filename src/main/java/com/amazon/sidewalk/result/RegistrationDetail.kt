/*
 * Two singleton registration outcomes; simpleName yields the object's own class name, such as
 * AlreadyRegistered.
 */
package com.amazon.sidewalk.result

sealed class RegistrationDetail {
    object RegistrationSucceeded : RegistrationDetail()
    object AlreadyRegistered : RegistrationDetail()
    internal val simpleName: String
        get() = this::class.simpleName ?: ""
}
