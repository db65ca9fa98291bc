/*
 * Accepts only values that are already String; there is no strict flag and no conversion, so
 * numbers, booleans and null all fail with the input's type name.
 */
package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class StringSchema internal constructor() : Schema<String> {
    override fun parse(value: Any?): ValidationResult<String> {
        return if (value is String) {
            ValidationResult.Success(value)
        } else {
            ValidationResult.Failure(
                ValidationError("Expected String, got ${value.typeName()}")
            )
        }
    }
}
