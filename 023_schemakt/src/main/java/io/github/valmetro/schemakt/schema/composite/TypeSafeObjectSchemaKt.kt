@file:JvmName("TypeSafeObjectSchemaKt")

package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema

/**
 * creates a type safe object schema with given fields.
 */
fun <T> Schema.Companion.typeSafeObject(
    definition: TypeSafeObjectSchemaBuilder<T>.() -> Unit,
    factory: (TypeSafeValues<T>) -> T
) = TypeSafeObjectSchemaBuilder<T>().apply(definition).build(factory)
