/*
 * Validates Boolean input: a real Boolean always passes, and when strict is false the strings true
 * and false are also accepted in any letter case; everything else, including null, fails with the
 * input's type name.
 */
package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class BooleanSchema internal constructor(
    val strict: Boolean
) : Schema<Boolean> {
    override fun parse(value: Any?): ValidationResult<Boolean> {
        return when {
            value is Boolean -> ValidationResult.Success(value)

            // Lowercasing lets "TRUE" and "False" match, while other text such as "yes" or "1"
            // still fails.
            !strict && value is String -> when (value.lowercase()) {
                "true" -> ValidationResult.Success(true)
                "false" -> ValidationResult.Success(false)
                else -> ValidationResult.Failure(ValidationError("Expected Boolean, got ${value.typeName()}"))
            }

            else -> ValidationResult.Failure(ValidationError("Expected Boolean, got ${value.typeName()}"))
        }
    }
}
