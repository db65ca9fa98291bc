/*
 * Validates Float input. In strict mode only Float values pass; in lenient mode any other Number
 * is converted with toFloat and strings are parsed, while null and other types fail with their
 * type name.
 */
package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class FloatSchema internal constructor(val strict: Boolean) : Schema<Float> {
    override fun parse(value: Any?): ValidationResult<Float> {
        return when {
            value is Float -> ValidationResult.Success(value)

            // toFloat can lose precision: a Double 0.1 becomes the nearest Float rather than the
            // exact Double value.
            !strict && value is Number -> ValidationResult.Success(value.toFloat())

            !strict && value is String -> {
                val parsed = value.toFloatOrNull()
                if (parsed != null) ValidationResult.Success(parsed)
                else ValidationResult.Failure(ValidationError("Expected Float, got ${value.typeName()}"))
            }

            else -> ValidationResult.Failure(ValidationError("Expected Float, got ${value.typeName()}"))
        }
    }
}
