/*
 * Collects property-to-schema bindings and turns them into a TypeSafeObjectSchema. prop and the
 * named extensions pair a Kotlin property with the map key to read. bind then registers that pair
 * with a schema. The insertion order of the LinkedHashMap sets the order in which fields are
 * parsed and checked.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.SchemaDsl
import kotlin.reflect.KProperty1

@SchemaDsl
class TypeSafeObjectSchemaBuilder<T> {
    @PublishedApi
    internal val fields: LinkedHashMap<NamedProperty<T, *>, Schema<*>> =
        LinkedHashMap()

    fun <V> prop(
        property: KProperty1<in T, V>,
        name: String = property.name
    ): NamedProperty<T, V> {
        return NamedProperty(property, name)
    }

    /* alias for prop(property, name) */
    fun <V> KProperty1<in T, V>.named(
        name: String = this.name
    ): NamedProperty<T, V> {
        return NamedProperty(this, name)
    }

    /* same property under another name */
    fun <V> NamedProperty<in T, V>.named(
        name: String
    ): NamedProperty<T, V> {
        return NamedProperty<T, V>(this.property, name)
    }

    infix fun <V> NamedProperty<in T, V>.bind(schema: Schema<V>) = put(this, schema)


    @Suppress("UNCHECKED_CAST")
    private fun <V> put(
        prop: NamedProperty<in T, V>,
        schema: Schema<V>
    ) {
        // Rebinding replaces the old entry. Binding User::age as "a" and then as "years" leaves
        // only "years", and that entry moves to the end of the parse order.
        fields.keys.removeAll {
            it.property == prop.property ||
                    it.property.name == prop.property.name
        }
        // The `in T` projection has to be cast to fit the map's key type.
        fields[prop as NamedProperty<T, *>] = schema
    }

    fun build(factory: (TypeSafeValues<T>) -> T): TypeSafeObjectSchema<T> = TypeSafeObjectSchema(fields, factory)
}
