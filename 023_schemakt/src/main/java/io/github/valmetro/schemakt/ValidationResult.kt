/*
 * Models a parse outcome as either Success, holding the parsed value, or Failure, holding one
 * ValidationError. Failure is typed with Nothing, so through the out variance one Failure fits a
 * result of any type.
 */
package io.github.valmetro.schemakt

sealed interface ValidationResult<out T> {
    val isSuccess: Boolean
    val isFailure: Boolean

    fun getOrNull(): T?
    fun getOrThrow(): T

    data class Success<out T>(val value: T) : ValidationResult<T> {
        override val isSuccess = true
        override val isFailure = false

        override fun getOrNull(): T = value
        override fun getOrThrow(): T = value
    }

    data class Failure(val error: ValidationError) : ValidationResult<Nothing> {
        override val isSuccess = false
        override val isFailure = true

        override fun getOrNull(): Nothing? = null
        /**
         * Failure has no value to return, so its error is surfaced as a ValidationException.
         */
        override fun getOrThrow(): Nothing = throw ValidationException(error)
    }
}
