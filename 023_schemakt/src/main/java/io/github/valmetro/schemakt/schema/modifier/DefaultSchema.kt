/*
 * Supplies a default for null input before validation; non-null input goes to the wrapped schema
 * unchanged.
 */
package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationResult

public class DefaultSchema<T>(
    public val innerSchema: Schema<T>,
    public val defaultProvider: () -> T
) : Schema<T> {
    override fun parse(value: Any?): ValidationResult<T> {
        if (value == null) {
            // The default skips innerSchema entirely, so it is never validated.
            return ValidationResult.Success(defaultProvider())
        }
        return innerSchema.parse(value)
    }
}

public fun <T> Schema<T>.default(defaultValue: T): Schema<T> {
    return DefaultSchema(this) { defaultValue }
}

/**
 * defaultProvider is called once for each null input.
 */
public fun <T> Schema<T>.default(defaultProvider: () -> T): Schema<T> {
    return DefaultSchema(this, defaultProvider)
}
