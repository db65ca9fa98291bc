/*
 * Runs an extra check after the wrapped schema succeeds: the validator returns an error to reject
 * the value, or null to accept it.
 */
package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult

public class RefinedSchema<T>(
    public val innerSchema: Schema<T>,
    public val validator: (T) -> ValidationError?
) : Schema<T> {
    override fun parse(value: Any?): ValidationResult<T> {
        return when (val result = innerSchema.parse(value)) {
            is ValidationResult.Success -> {
                val parsed = result.value
                // The validator only sees values the inner schema accepted; inner failures are
                // returned without calling it.
                val error = validator(parsed)
                if (error != null) {
                    ValidationResult.Failure(error)
                } else {
                    ValidationResult.Success(parsed)
                }
            }

            is ValidationResult.Failure -> ValidationResult.Failure(result.error)
        }
    }
}
