package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import kotlin.math.floor

/**
 * Buckets items by the whole-degree cells their bounds touch, so a point lookup only sees items
 * near it. Candidates come back in the order of the original list.
 */
internal class GeographicBucketIndex<T>(
    private val items: List<T>,
    boundsOf: (T) -> GeoBounds,
) {
    private val buckets = HashMap<Long, MutableList<Int>>()

    init {
        items.forEachIndexed { index, item ->
            val bounds = boundsOf(item)
            for (latitude in cell(bounds.south)..cell(bounds.north)) {
                for (longitude in cell(bounds.west)..cell(bounds.east)) {
                    buckets.getOrPut(key(longitude, latitude)) { mutableListOf() } += index
                }
            }
        }
    }

    fun candidates(longitude: Double, latitude: Double): List<T> =
        buckets[key(cell(longitude), cell(latitude))]?.map(items::get).orEmpty()

    private fun cell(degrees: Double): Int = floor(degrees).toInt()

    private fun key(longitudeCell: Int, latitudeCell: Int): Long =
        (longitudeCell.toLong() shl 32) or (latitudeCell.toLong() and 0xffffffffL)
}
