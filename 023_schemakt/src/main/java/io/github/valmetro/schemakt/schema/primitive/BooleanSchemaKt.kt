package io.github.valmetro.schemakt.schema.primitive

import io.github.valmetro.schemakt.Schema

/**
 * Creates a schema that validates Boolean values.
 *
 * @param strict If true, only accepts Boolean values. If false, the strings "true" and "false" are also accepted, ignoring case.
 */
fun Schema.Companion.boolean(strict: Boolean = Schema.Settings.defaultStrict) = BooleanSchema(strict)
