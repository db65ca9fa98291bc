package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class DoubleSchema internal constructor(val strict: Boolean) : Schema<Double> {
    override fun parse(value: Any?): ValidationResult<Double> {
        return when {
            value is Double -> ValidationResult.Success(value)

            // Outside strict mode any Number is converted, which can round: Long 9007199254740993
            // becomes 9007199254740992.0. Unparsable strings give a failure rather than an
            // exception.
            !strict && value is Number -> ValidationResult.Success(value.toDouble())

            !strict && value is String -> {
                val parsed = value.toDoubleOrNull()
                if (parsed != null) ValidationResult.Success(parsed)
                else ValidationResult.Failure(ValidationError("Expected Double, got ${value.typeName()}"))
            }

            else -> ValidationResult.Failure(ValidationError("Expected Double, got ${value.typeName()}"))
        }
    }
}
