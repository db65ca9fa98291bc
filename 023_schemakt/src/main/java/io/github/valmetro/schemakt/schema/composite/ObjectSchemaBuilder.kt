/*
 * Collects named field schemas through "name".bind(schema) in the obj DSL. Binding a name again
 * replaces its schema but keeps its first position.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.SchemaDsl

@SchemaDsl
class ObjectSchemaBuilder {
    private val fields = LinkedHashMap<String, Schema<*>>()

    fun String.bind(schema: Schema<*>) {
        fields[this] = schema
    }

    fun build() = ObjectSchema(fields)
}
