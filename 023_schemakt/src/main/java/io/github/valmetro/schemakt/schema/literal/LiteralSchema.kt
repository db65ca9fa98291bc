/*
 * Accepts only input equal to a fixed expected value; any other input fails with a message naming
 * both values.
 */
package io.github.valmetro.schemakt.schema.literal

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.formatValue

public class LiteralSchema<T>(public val expected: T) : Schema<T> {
    override fun parse(value: Any?): ValidationResult<T> {
        // Because this uses ==, null passes only when expected is null.
        return if (value == expected) {
            // Equality with expected is the only check behind this unchecked cast.
            @Suppress("UNCHECKED_CAST")
            ValidationResult.Success(value as T)
        } else {
            ValidationResult.Failure(
                ValidationError("Expected literal ${formatValue(expected)}, got ${formatValue(value)}")
            )
        }
    }
}

public fun <T> Schema.Companion.literal(value: T): LiteralSchema<T> = LiteralSchema(value)
