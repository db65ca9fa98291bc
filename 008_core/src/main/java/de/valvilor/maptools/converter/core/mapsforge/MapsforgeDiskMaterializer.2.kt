/*
 * Supports the intermediate Mapsforge data: it builds feature keys from way geometry and tags,
 * turns Mapsforge tags into an OSM-style map, serializes tag maps to a URL-safe Base64 string and
 * back, and decides whether a geometry counts as an area. encodeTags and decodeTags must stay in
 * step: an Int count, then each key and value as an Int byte length followed by UTF-8 bytes.
 */
package de.valvilor.maptools.converter.core.mapsforge

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tag
import org.mapsforge.map.datastore.Way

/**
 * The populate block runs before putTags, so the geometry data comes before the tags in the key,
 * and changing this order changes every key.
 */
private inline fun featureKey(tags: Map<String, String>, populate: FeatureKeyBuilder.() -> Unit): FeatureKey {
    val builder = FeatureKeyBuilder()
    builder.populate()
    builder.putTags(tags)
    return builder.build()
}

internal fun Way.featureKey(tags: Map<String, String>): FeatureKey = featureKey(tags) {
    latLongs.forEach { coordinates ->
        putLong(coordinates.size.toLong())
        coordinates.forEach(::putCoordinate)
    }
}

/**
 * Mapsforge speichert den OSM-Layer um fünf versetzt; der Wert wird hier zurückgerechnet
 * und nur gesetzt, wenn noch kein `layer`-Tag vorhanden ist.
 */
internal fun List<Tag>.normalized(layer: Byte): Map<String, String> {
    val result = this
        .filter { it.key.isNotBlank() && it.value.isNotBlank() }
        .associate { it.key to it.value }
        .toMutableMap()

    // Byte minus Int gives an Int; for example Mapsforge layer 7 becomes "2", and layer 5 becomes
    // 0, which adds no tag.
    val osmLayer = layer - MAPSFORGE_LAYER_OFFSET
    if (osmLayer != 0 && "layer" !in result) {
        result["layer"] = osmLayer.toString()
    }
    return result
}

/**
 * Sortiert nach Key und Value, damit die Kodierung unabhängig von der Reihenfolge der Map ist.
 */
internal fun encodeTags(tags: Map<String, String>): String {
    val output = ByteArrayOutputStream()
    DataOutputStream(output).use { data ->
        val sortedTags = tags.entries.sortedWith(compareBy({ it.key }, { it.value }))
        data.writeInt(sortedTags.size)
        sortedTags.forEach { (key, value) ->
            data.writeSizedUtf8(key)
            data.writeSizedUtf8(value)
        }
    }
    // The URL decoder in decodeTags accepts this unpadded form, so the two functions round-trip.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(output.toByteArray())
}

internal fun decodeTags(encoded: String): Map<String, String> {
    DataInputStream(ByteArrayInputStream(Base64.getUrlDecoder().decode(encoded))).use { data ->
        val tagCount = data.readInt()
        // Bounds reject corrupt or negative counts before the map is sized from them.
        require(tagCount in 0..1_000) { "Ungültige Tag-Anzahl in Mapsforge-Zwischendaten: $tagCount" }
        val tags = buildMap(tagCount) {
            repeat(tagCount) {
                put(data.readSizedUtf8(), data.readSizedUtf8())
            }
        }
        // Trailing bytes are rejected, so the decoded data must match the encoding exactly.
        require(data.read() == -1) { "Überzählige Mapsforge-Tagdaten." }
        return tags
    }
}

private fun DataOutputStream.writeSizedUtf8(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    writeInt(bytes.size)
    write(bytes)
}

private fun DataInputStream.readSizedUtf8(): String {
    val length = readInt()
    require(length in 0..1_000_000) { "Ungültige Mapsforge-Taglänge: $length" }
    // readNBytes returns fewer bytes when the stream ends early; the next check turns that into an
    // IllegalArgumentException.
    val bytes = readNBytes(length)
    require(bytes.size == length) { "Mapsforge-Tagdaten enden unerwartet." }
    return String(bytes, Charsets.UTF_8)
}

private val DISK_AREA_KEYS = setOf(
    "aeroway", "amenity", "boundary", "building", "historic", "landuse", "leisure",
    "man_made", "military", "natural", "place", "shop", "tourism", "water", "waterway",
)

private val OPEN_AREA_KEYS = setOf(
    "aeroway", "amenity", "building", "historic", "landuse", "leisure",
    "man_made", "military", "place", "shop", "tourism", "water",
)

private val NATURAL_LINEAR_VALUES = setOf("cliff", "coastline", "ridge", "tree_row")
private val WATERWAY_AREA_VALUES = setOf("boatyard", "dock", "riverbank")

/**
 * Vollständig geschlossene Geometrien gelten als Fläche, sobald ein Flächen-Key vorhanden ist;
 * offene nur bei eindeutigen Flächen-Tags.
 */
internal fun Map<String, String>.isAreaGeometry(parts: List<Array<LatLong>>): Boolean {
    return when {
        this["area"] == "no" -> false
        this["area"] == "yes" -> true
        // A closed ring tagged only highway=residential returns false here, and the open-geometry
        // rules below are never reached.
        parts.all(Array<LatLong>::isClosed) -> keys.any { it in DISK_AREA_KEYS }
        keys.any { it in OPEN_AREA_KEYS } -> true
        // For example an open natural=wood is an area, while natural=cliff falls through to the
        // waterway check.
        this["natural"] != null && this["natural"] !in NATURAL_LINEAR_VALUES -> true
        else -> this["waterway"] in WATERWAY_AREA_VALUES
    }
}

private fun Array<LatLong>.isClosed(): Boolean {
    // Four points is the minimum closed ring: a triangle plus the repeated first point.
    return size >= 4 && first() == last()
}

private const val MAPSFORGE_LAYER_OFFSET = 5

internal fun checkCancellation(isCancelled: () -> Boolean) {
    // Throwing IOException lets callers' existing I/O error handling also stop the export.
    if (isCancelled()) throw IOException("Mapsforge-Export wurde abgebrochen.")
}
