package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates Int values.
 *
 * @param strict If false, attempts to convert numbers and parse strings.
 */
fun Schema.Companion.int(strict: Boolean = Schema.Settings.defaultStrict) = IntSchema(strict)
