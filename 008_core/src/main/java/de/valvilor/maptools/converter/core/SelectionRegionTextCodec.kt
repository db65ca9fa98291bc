/*
 * Turns selection regions into one line of text and back. encode writes one tagged entry per
 * region and joins the entries with ';'. decode splits that text, checks each entry's token count
 * against its tag and builds the matching region type. Decoding an encoded non-empty list gives
 * the same region types in the same order; an empty list cannot make the round trip.
 */
package de.valvilor.maptools.converter.core

/**
 * Text form of selection regions for worker arguments and area files. Regions are separated by
 * ';': "r,west,south,east,north", "c,lat,lon,km", "p,lat,lon,lat,lon,..." (polygon vertices), or
 * an untagged "west,south,east,north" rectangle.
 */
object SelectionRegionTextCodec {
    fun encode(regions: List<GeoSelectionRegion>): String {
        // Rectangles are written west,south,east,north, but circles and polygon vertices latitude
        // first. An empty list encodes to "", which decode rejects.
        return regions.joinToString(";") { region ->
            when (region) {
                is GeoRectangleRegion -> "r," +
                    "${region.bounds.west},${region.bounds.south}," +
                    "${region.bounds.east},${region.bounds.north}"
                is GeoCircleRegion -> "c," +
                    "${region.centerLatitude},${region.centerLongitude},${region.radiusKilometers}"
                is GeoPolygonRegion -> "p," +
                    region.vertices.joinToString(",") { "${it.latitude},${it.longitude}" }
            }
        }
    }

    fun decode(value: String): List<GeoSelectionRegion> {
        return value
            .split(';')
            .filter { it.isNotBlank() }
            .map { encoded ->
                val parts = encoded.trim().split(',')
                // split always returns at least one token, so the tag is the first token of the
                // trimmed entry. Anything other than r, c or p falls through to the untagged
                // rectangle.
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
                    "p" -> {
                        // The tag must be followed by an even number of tokens, at least three
                        // latitude/longitude pairs. "p,1,2,3,4,5,6" has seven parts and gives
                        // three vertices, while eight parts are rejected.
                        require(parts.size >= 7 && parts.size % 2 == 1) {
                            "Ein Polygon benötigt Paare aus Breite und Länge."
                        }
                        // Dropping the tag leaves an even count, so every chunk has two items for
                        // the destructuring.
                        GeoPolygonRegion(
                            parts.drop(1).chunked(2).map { (latitude, longitude) ->
                                GeoCoordinate(latitude.toDouble(), longitude.toDouble())
                            },
                        )
                    }
                    else -> {
                        // Untagged entry: plain west,south,east,north rectangle
                        require(parts.size == 4) {
                            "Ein Auswahlbereich benötigt vier Koordinaten."
                        }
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
}
