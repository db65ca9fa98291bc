/*
 * Gives each distinct string the next index in first-seen order, with the empty string fixed at 0.
 */
package de.valvilor.maptools.converter.core.pbf

internal class StringTableBuilder {
    private val indexes = linkedMapOf("" to 0)

    val values: List<String>
        get() = indexes.keys.toList()

    fun add(value: String) {
        indexes.getOrPut(value) { indexes.size }
    }

    fun addTags(tags: Map<String, String>) {
        // Sorting by key, then value, makes the indexes independent of the map's iteration order.
        tags.entries.sortedWith(compareBy({ it.key }, { it.value }))
            .forEach { tag ->
                add(tag.key)
                add(tag.value)
            }
    }

    fun indexOf(value: String): Int =
        indexes[value] ?: throw IllegalStateException("String fehlt in der PBF-StringTable: $value")
}
