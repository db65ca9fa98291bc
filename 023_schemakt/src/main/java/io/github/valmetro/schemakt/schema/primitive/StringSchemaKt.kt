package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates String values.
 */
fun Schema.Companion.string() = StringSchema()
