/*
 * Adds Schema.array(...) as a shorthand that wraps an element schema in ArraySchema.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema

fun <T> Schema.Companion.array(schema: Schema<T>): ArraySchema<T> = ArraySchema(schema)
