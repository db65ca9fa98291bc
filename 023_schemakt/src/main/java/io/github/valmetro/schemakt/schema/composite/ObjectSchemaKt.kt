/*
 * Entry points that build an ObjectSchema, either by running a block on a fresh
 * ObjectSchemaBuilder or from a ready-made field map.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema

fun Schema.Companion.obj(
    builderAction: ObjectSchemaBuilder.() -> Unit
): ObjectSchema {
    val builder = ObjectSchemaBuilder()

    builderAction(builder)

    return builder.build()
}

fun Schema.Companion.obj(
    fields: Map<String, Schema<*>>
): ObjectSchema = ObjectSchema(fields)
