package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates Long values.
 *
 * @param strict If false, attempts numeric conversions and string parsing.
 */
fun Schema.Companion.long(strict: Boolean = Schema.Settings.defaultStrict) = LongSchema(strict)
