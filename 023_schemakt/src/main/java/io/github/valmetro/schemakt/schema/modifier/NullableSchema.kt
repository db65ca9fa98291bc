/*
 * Lets null through as a success and hands every other input to the wrapped schema.
 */
package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationResult

public class NullableSchema<T>(public val innerSchema: Schema<T>) : Schema<T?> {
    override fun parse(value: Any?): ValidationResult<T?> {
        if (value == null) {
            return ValidationResult.Success(null)
        }
        return innerSchema.parse(value)
    }
}

/**
 * The T : Any bound keeps the inner type non-null.
 */
public fun <T : Any> Schema<T>.nullable(): Schema<T?> = NullableSchema(this)
