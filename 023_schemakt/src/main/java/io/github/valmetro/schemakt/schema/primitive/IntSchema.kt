/*
 * Validates Int input. In strict mode only Int values pass; in lenient mode any other Number is
 * converted with toInt and strings are parsed as whole numbers, while other types fail.
 */
package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class IntSchema internal constructor(val strict: Boolean) : Schema<Int> {
    override fun parse(value: Any?): ValidationResult<Int> {
        return when {
            value is Int -> ValidationResult.Success(value)

            // toInt drops any fraction and keeps only the low 32 bits of a Long: 3.9 becomes 3,
            // and the Long 4294967297 becomes 1.
            !strict && value is Number -> ValidationResult.Success(value.toInt())

            !strict && value is String -> {
                // Only whole-number text inside the Int range parses; "12" succeeds, while "12.0"
                // gives null and fails.
                val parsed = value.toIntOrNull()
                if (parsed != null) ValidationResult.Success(parsed)
                else ValidationResult.Failure(ValidationError("Expected Int, got ${value.typeName()}"))
            }

            else -> ValidationResult.Failure(ValidationError("Expected Int, got ${value.typeName()}"))
        }
    }
}
