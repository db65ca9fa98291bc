/*
 * Helpers for Mapsforge export that hash ways and tags into FeatureKeys, normalize tags with a
 * layer value, test ring closure and area tags, and abort on cancellation.
 */
package de.valvilor.maptools.converter.core.mapsforge

import java.io.IOException
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tag
import org.mapsforge.map.datastore.Way

private val DISK_AREA_KEYS = setOf(
    "aeroway", "amenity", "boundary", "building", "historic", "landuse", "leisure",
    "man_made", "military", "natural", "place", "shop", "tourism", "water", "waterway",
)

/**
 * populate runs before the tags are appended, so the tags are always hashed last.
 */
private inline fun featureKey(tags: Map<String, String>, populate: FeatureKeyBuilder.() -> Unit): FeatureKey =
    FeatureKeyBuilder().apply(populate).apply { putTags(tags) }.build()

/**
 * Each ring's point count goes in before its points, so the same points split into different rings
 * give a different key.
 */
private fun featureKey(way: Way, tags: Map<String, String>): FeatureKey =
    FeatureKeyBuilder().apply {
        way.latLongs.forEach { ring ->
            putLong(ring.size.toLong())
            ring.forEach(::putCoordinate)
        }
        putTags(tags)
    }.build()

internal fun List<Tag>.normalized(layer: Byte): Map<String, String> = buildMap {
    // Entries with a blank key or value are dropped.
    this@normalized.forEach { if (it.key.isNotBlank() && it.value.isNotBlank()) put(it.key, it.value) }
    // A nonzero layer is added as a "layer" tag only if none exists; for example, layer 2 gives
    // "2".
    if (layer != 0.toByte() && !containsKey("layer")) put("layer", layer.toString())
}

/**
 * Four points with the first equal to the last is the smallest closed ring, a triangle.
 */
internal fun Array<LatLong>.isClosed(): Boolean = size >= 4 && first() == last()

internal fun Map<String, String>.isArea(): Boolean = this["area"] == "yes" || keys.any { it in DISK_AREA_KEYS }

internal fun checkCancellation(isCancelled: () -> Boolean) {
    if (isCancelled()) throw IOException("Mapsforge-Export wurde abgebrochen.")
}
