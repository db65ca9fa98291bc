/*
 * Wraps a schema so that parsing never fails: each inner failure becomes a success built from its
 * error. The three catch overloads turn a constant, a no-argument supplier or an error-taking
 * function into that one error-taking provider.
 */
package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult

public class CatchSchema<T>(
    public val innerSchema: Schema<T>,
    public val catchProvider: (ValidationError) -> T
) : Schema<T> {
    override fun parse(value: Any?): ValidationResult<T> {
        return when (val result = innerSchema.parse(value)) {
            is ValidationResult.Success -> ValidationResult.Success(result.value)
            is ValidationResult.Failure -> ValidationResult.Success(catchProvider(result.error))
        }
    }
}

public fun <T> Schema<T>.`catch`(fallbackValue: T): Schema<T> {
    // fallbackValue is captured once, so every failure returns that same instance.
    return CatchSchema(this) { fallbackValue }
}

public fun <T> Schema<T>.`catch`(catchProvider: () -> T): Schema<T> {
    return CatchSchema(this) { catchProvider() }
}

public fun <T> Schema<T>.`catch`(catchProvider: (ValidationError) -> T): Schema<T> {
    return CatchSchema(this, catchProvider)
}
