/*
 * Gives the factory read access to parsed values, either by Kotlin property (matched on its name)
 * or by custom key name. Each lookup map is built lazily on first use. get throws
 * NoSuchElementException for an absent key, while getOrNull returns null.
 */
package io.github.valmetro.schemakt.schema.composite

import java.util.NoSuchElementException
import kotlin.reflect.KProperty1

class TypeSafeValues<T>(
    values: Map<NamedProperty<T, *>, Any?>
) {
    /**
     * mapKeys keeps the last value when two entries share a property name.
     */
    private val byPropertyName: Map<String, Any?> by lazy {
        values.mapKeys { (prop, _) -> prop.property.name }
    }

    private val byCustomName: Map<String, Any?> by lazy {
        values.mapKeys { (prop, _) -> prop.name }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <V> get(property: KProperty1<in T, V>): V {
        // Checking the key first separates an absent field, which throws, from a field whose
        // parsed value is null, which returns null.
        if (!byPropertyName.containsKey(property.name)) {
            throw NoSuchElementException("Field '${property.name}' not found in validation result")
        }
        // V is erased, so a wrong V fails at the caller's use of the value rather than here.
        return byPropertyName[property.name] as V
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <V> get(name: String): V {
        if (!byCustomName.containsKey(name)) {
            throw NoSuchElementException("Field '$name' not found in validation result")
        }
        return byCustomName[name] as V
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> getOrNull(property: KProperty1<in T, V>): V? {
        // Returns null both when the key is absent and when the stored value is null.
        return byPropertyName[property.name] as? V
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> getOrNull(name: String): V? {
        return byCustomName[name] as? V
    }

    /**
     * Matches on the property's own name, not on the custom name it was bound under.
     */
    fun contains(property: KProperty1<in T, *>): Boolean =
        byPropertyName.containsKey(property.name)

    fun contains(name: String): Boolean =
        byCustomName.containsKey(name)

    /**
     * Returns all validated values as a map keyed by custom name.
     */
    fun toMap(): Map<String, Any?> = byCustomName
}
