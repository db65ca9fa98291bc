package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema

/**
 * Transform the parsed value of this schema into another type.
 */
fun <In, Out> Schema<In>.transform(transform: (In) -> Out): Schema<Out> =
    TransformSchema(this, transform)
