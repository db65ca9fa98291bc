/*
 * Extension helpers for working with a ValidationResult without unwrapping it by hand. fold
 * collapses both cases into one value, while mapSuccess and mapError each rewrite only their own
 * case and pass the other through.
 */
package io.github.valmetro.schemakt

inline fun <T, R> ValidationResult<T>.fold(
    onSuccess: (T) -> R,
    onFailure: (ValidationError) -> R
): R = when (this) {
    is ValidationResult.Success -> onSuccess(value)
    is ValidationResult.Failure -> onFailure(error)
}

/**
 * A Failure is returned as it is, because its Nothing type already fits ValidationResult<R>.
 */
inline fun <T, R> ValidationResult<T>.mapSuccess(transform: (T) -> R): ValidationResult<R> =
    when (this) {
        is ValidationResult.Success -> ValidationResult.Success(transform(value))
        is ValidationResult.Failure -> this
    }

inline fun <T> ValidationResult<T>.mapError(transform: (ValidationError) -> ValidationError): ValidationResult<T> =
    when (this) {
        is ValidationResult.Success -> this
        is ValidationResult.Failure -> ValidationResult.Failure(transform(error))
    }
