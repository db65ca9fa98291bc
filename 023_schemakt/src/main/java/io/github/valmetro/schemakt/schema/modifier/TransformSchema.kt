/*
 * Chains a mapping function after an inner schema: parse runs the inner schema first and maps only
 * a successful value, so an inner failure passes through with its error unchanged and the mapping
 * is never called.
 */
package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationException
import io.github.valmetro.schemakt.ValidationResult

class TransformSchema<In, Out>(
    val innerSchema: Schema<In>,
    val transform: (In) -> Out
) : Schema<Out> {
    override fun parse(value: Any?): ValidationResult<Out> {
        return when (val result = innerSchema.parse(value)) {
            is ValidationResult.Success -> {
                try {
                    ValidationResult.Success(transform(result.value))
                } catch (e: ValidationException) {
                    ValidationResult.Failure(e.error)
                } catch (e: Exception) {
                    ValidationResult.Failure(ValidationError(e.message ?: "Transformation failed"))
                }
            }

            is ValidationResult.Failure -> ValidationResult.Failure(result.error)
        }
    }
}
