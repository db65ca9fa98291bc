package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates Double values.
 *
 * @param strict If false, attempts numeric conversions and string parsing.
 */
fun Schema.Companion.double(strict: Boolean = Schema.Settings.defaultStrict) = DoubleSchema(strict)
