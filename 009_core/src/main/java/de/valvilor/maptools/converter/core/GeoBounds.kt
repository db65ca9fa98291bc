/*
 * Holds a validated longitude/latitude box and converts it to and from NormalizedMapArea
 * fractions. Those fractions run from the west edge eastward and from the north edge southward.
 * subset and normalizedAreaFor are inverse mappings, while intersects, union and unionOrNull
 * combine boxes.
 */
package de.valvilor.maptools.converter.core

data class GeoBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double
) {
    /**
     * Every box needs west strictly below east and south strictly below north, so zero-size boxes
     * and boxes crossing the 180° meridian throw IllegalArgumentException.
     */
    init {
        require(west in -180.0..180.0) { "Der westliche Längengrad ist ungültig." }
        require(east in -180.0..180.0) { "Der östliche Längengrad ist ungültig." }
        require(south in -90.0..90.0) { "Der südliche Breitengrad ist ungültig." }
        require(north in -90.0..90.0) { "Der nördliche Breitengrad ist ungültig." }
        require(west < east) { "West muss kleiner als Ost sein." }
        require(south < north) { "Süd muss kleiner als Nord sein." }
    }

    /**
     * Example: bounds 0..10 east and 40..50 north with area left 0.2, top 0.1, right 0.5, bottom
     * 0.6 give west 2, east 5, north 49, south 44.
     */
    fun subset(area: NormalizedMapArea): GeoBounds {
        val lonSpan = east - west
        val latSpan = north - south
        return GeoBounds(
            west = west + (lonSpan * area.left),
            south = north - (latSpan * area.bottom),
            east = west + (lonSpan * area.right),
            north = north - (latSpan * area.top)
        )
    }

    /**
     * Allows 1e-7 degrees of overshoot for rounding, then clamps each fraction to 0..1 after
     * narrowing it to Float.
     */
    fun normalizedAreaFor(subset: GeoBounds): NormalizedMapArea {
        require(
            subset.west >= west - 1.0e-7 && subset.east <= east + 1.0e-7 &&
                subset.south >= south - 1.0e-7 && subset.north <= north + 1.0e-7
        ) { "Die Bounding-Box muss innerhalb der geladenen Quelldaten liegen." }

        val lonSpan = east - west
        val latSpan = north - south
        return NormalizedMapArea(
            left = ((subset.west - west) / lonSpan).toFloat().coerceIn(0f, 1f),
            top = ((north - subset.north) / latSpan).toFloat().coerceIn(0f, 1f),
            right = ((subset.east - west) / lonSpan).toFloat().coerceIn(0f, 1f),
            bottom = ((north - subset.south) / latSpan).toFloat().coerceIn(0f, 1f)
        )
    }

    /**
     * Edges are inclusive, so boxes that only touch count as intersecting.
     */
    fun intersects(other: GeoBounds): Boolean {
        return east >= other.west &&
            west <= other.east &&
            north >= other.south &&
            south <= other.north
    }

    fun union(other: GeoBounds): GeoBounds {
        return GeoBounds(
            west = minOf(west, other.west),
            south = minOf(south, other.south),
            east = maxOf(east, other.east),
            north = maxOf(north, other.north)
        )
    }
}

/**
 * Returns null for an empty collection, otherwise the smallest box covering all elements.
 */
fun Iterable<GeoBounds>.unionOrNull(): GeoBounds? = reduceOrNull { acc, bounds -> acc.union(bounds) }
