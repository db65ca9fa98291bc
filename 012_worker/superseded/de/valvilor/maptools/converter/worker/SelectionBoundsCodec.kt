/*
 * Turns a list of selection regions into one text value and back. Regions are joined by ';' and
 * each is a comma-separated record tagged "r" (west, south, east, north) or "c" (center latitude,
 * center longitude, radius in kilometers). decode also accepts untagged four-number rectangles and
 * rejects a result with no regions. fromArguments prefers the encoded "areas" entry, otherwise it
 * builds one rectangle from separate keys. envelope combines the bounds of all regions into one
 * GeoBounds.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCircleRegion
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.unionOrNull

internal object SelectionBoundsCodec {
    /**
     * A rectangle with west 1, south 2, east 3, north 4 becomes "r,1.0,2.0,3.0,4.0". An empty list
     * gives an empty string, which decode rejects.
     */
    fun encode(regions: List<GeoSelectionRegion>): String {
        return regions.joinToString(";") { region ->
            when (region) {
                is GeoRectangleRegion -> "r," +
                    "${region.bounds.west},${region.bounds.south}," +
                    "${region.bounds.east},${region.bounds.north}"
                is GeoCircleRegion -> "c," +
                    "${region.centerLatitude},${region.centerLongitude},${region.radiusKilometers}"
            }
        }
    }

    fun decode(value: String): List<GeoSelectionRegion> {
        // Blank entries are dropped, so a trailing ';' or ";;" adds no region.
        return value
            .split(';')
            .filter { it.isNotBlank() }
            .map { encoded ->
                val parts = encoded.split(',')
                // The first field picks the layout. Any value other than "r" or "c" is taken as
                // the west coordinate of an untagged rectangle.
                when (parts.firstOrNull()) {
                    "r" -> {
                        require(parts.size == 5) { "Ein Rechteck benötigt vier Koordinaten." }
                        GeoRectangleRegion(
                            GeoBounds(
                                west = parts[1].toDouble(),
                                south = parts[2].toDouble(),
                                east = parts[3].toDouble(),
                                north = parts[4].toDouble(),
                            ),
                        )
                    }
                    "c" -> {
                        require(parts.size == 4) { "Ein Kreis benötigt Mittelpunkt und Radius." }
                        GeoCircleRegion(
                            centerLatitude = parts[1].toDouble(),
                            centerLongitude = parts[2].toDouble(),
                            radiusKilometers = parts[3].toDouble(),
                        )
                    }
                    else -> {
                        // Untagged entry: plain west,south,east,north rectangle
                        require(parts.size == 4) {
                            "Ein Auswahlbereich benötigt vier Koordinaten."
                        }
                        // For example, "1,2,3,4" gives west 1, south 2, east 3, north 4.
                        GeoRectangleRegion(
                            GeoBounds(
                                west = parts[0].toDouble(),
                                south = parts[1].toDouble(),
                                east = parts[2].toDouble(),
                                north = parts[3].toDouble(),
                            ),
                        )
                    }
                }
            }
            .also { regions ->
                require(regions.isNotEmpty()) {
                    "Mindestens ein Auswahlbereich ist erforderlich."
                }
            }
    }

    fun fromArguments(values: Map<String, String>): List<GeoSelectionRegion> {
        // "areas" wins when present. Otherwise getValue throws NoSuchElementException if any of
        // the four keys is missing.
        return values["areas"]?.let(::decode) ?: listOf(
            GeoRectangleRegion(
                GeoBounds(
                    west = values.getValue("west").toDouble(),
                    south = values.getValue("south").toDouble(),
                    east = values.getValue("east").toDouble(),
                    north = values.getValue("north").toDouble(),
                ),
            ),
        )
    }

    fun envelope(regions: List<GeoSelectionRegion>): GeoBounds {
        val bounds = unionOrNull(regions.map(GeoSelectionRegion::bounds))
        // Throws IllegalArgumentException when unionOrNull returns null.
        return requireNotNull(bounds)
    }
}
