/*
 * Validates Long input. In strict mode only Long values pass; in lenient mode any other Number is
 * converted with toLong and strings are parsed as whole numbers, while other types fail.
 */
package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class LongSchema internal constructor(val strict: Boolean) : Schema<Long> {
    override fun parse(value: Any?): ValidationResult<Long> {
        return when {
            value is Long -> ValidationResult.Success(value)

            // toLong drops the fractional part, so a Double 3.9 becomes 3 and -3.9 becomes -3.
            !strict && value is Number -> ValidationResult.Success(value.toLong())

            !strict && value is String -> {
                // Only whole-number text inside the Long range parses; "12.5" gives null and
                // fails.
                val parsed = value.toLongOrNull()
                if (parsed != null) ValidationResult.Success(parsed)
                else ValidationResult.Failure(ValidationError("Expected Long, got ${value.typeName()}"))
            }

            else -> ValidationResult.Failure(ValidationError("Expected Long, got ${value.typeName()}"))
        }
    }
}
