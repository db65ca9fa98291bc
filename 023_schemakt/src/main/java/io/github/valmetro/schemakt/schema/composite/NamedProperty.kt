/*
 * Pairs a property reference with a name. Equality and hashing use only the name, so two entries
 * with the same name are equal even if their properties differ.
 */
package io.github.valmetro.schemakt.schema.composite

import kotlin.reflect.KProperty1

@ConsistentCopyVisibility
data class NamedProperty<T, V> internal constructor(
    val property: KProperty1<in T, V>,
    val name: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedProperty<*, *>) return false
        return name == other.name
    }

    override fun hashCode(): Int = name.hashCode()
}
