package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates Float values.
 *
 * @param strict If false, attempts numeric conversions and string parsing.
 */
fun Schema.Companion.float(strict: Boolean = Schema.Settings.defaultStrict) = FloatSchema(strict)
