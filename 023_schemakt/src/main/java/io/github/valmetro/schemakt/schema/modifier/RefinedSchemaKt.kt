package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError

/**
 * Refine this schema with a custom validation function.
 * Allows attaching arbitrary business logic validations.
 */
fun <T> Schema<T>.refine(validator: (T) -> ValidationError?): Schema<T> =
    RefinedSchema(this, validator)
