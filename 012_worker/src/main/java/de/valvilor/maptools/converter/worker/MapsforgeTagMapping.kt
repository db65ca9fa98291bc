/*
 * Produces the tag-mapping XML that tells the Mapsforge map writer which OSM tags to keep and from
 * which zoom level each shows. The fixed groups below are plain lists of MappedTag. write takes
 * the base group plus every group whose ContentSelection flag is set, groups the result by element
 * kind, emits one osm-tag element per value and writes the file. Nothing is cached, so each call
 * rebuilds the XML from the selection it is given.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.ContentSelection
import java.nio.file.Files
import java.nio.file.Path

/**
 * Schreibt die Tag-Zuordnung (`tag-conf-file`) für den Mapsforge-Kartenschreiber. Nur die Tags der
 * gewählten Inhaltsgruppen werden übernommen; alles andere lässt der Schreiber weg.
 */
internal object MapsforgeTagMapping {
    /** One mapped tag: element kind ("pois" or "ways"), key, values and the zoom level it appears at. */
    private class MappedTag(val kind: String, val key: String, val zoomAppear: Int, vararg val values: String)

    // The writer's own land/sea background areas are always kept.
    private val base = listOf(MappedTag("ways", "natural", 0, "sea", "nosea"))

    /**
     * Zoom-appear rises as road rank falls: motorways and trunks appear from zoom 6, primary roads
     * from 8, and service and pedestrian ways only from 14.
     */
    private val roads = listOf(
        MappedTag("ways", "highway", 6, "motorway", "motorway_link", "trunk", "trunk_link"),
        MappedTag("ways", "highway", 8, "primary", "primary_link"),
        MappedTag("ways", "highway", 12, "secondary", "secondary_link", "tertiary", "tertiary_link", "residential", "road"),
        MappedTag("ways", "highway", 13, "unclassified", "living_street"),
        MappedTag("ways", "highway", 14, "service", "pedestrian"),
        MappedTag("ways", "railway", 10, "rail"),
    )

    private val paths = listOf(
        MappedTag("ways", "highway", 13, "track", "bridleway", "cycleway", "footway"),
        MappedTag("ways", "highway", 14, "path"),
        MappedTag("ways", "highway", 16, "steps"),
    )

    private val buildings = listOf(
        MappedTag(
            "ways", "building", 16,
            "yes", "house", "residential", "apartments", "commercial", "industrial", "retail", "garage", "church",
        ),
    )

    /**
     * Coastline uses zoom 0 like the base group, so it shows at every zoom, while the area tags
     * start at 10 and small waterways at 13.
     */
    private val landAndWater = listOf(
        MappedTag("ways", "natural", 0, "coastline"),
        MappedTag("ways", "natural", 10, "water", "wood", "scrub", "heath", "wetland", "grassland", "beach"),
        MappedTag(
            "ways", "landuse", 10,
            "forest", "residential", "farmland", "meadow", "grass", "industrial", "commercial", "retail",
            "cemetery", "orchard", "vineyard",
        ),
        MappedTag("ways", "waterway", 10, "river", "canal", "riverbank"),
        MappedTag("ways", "waterway", 13, "stream", "ditch", "drain"),
        MappedTag("ways", "leisure", 12, "park"),
    )

    /**
     * Most POIs appear only at zoom 16 or 17, and peaks are the exception at 12.
     */
    private val pointsOfInterest = listOf(
        MappedTag(
            "pois", "amenity", 17,
            "cafe", "restaurant", "pub", "bar", "fast_food", "bank", "atm", "pharmacy", "hospital", "school",
            "parking", "fuel", "post_office", "police", "toilets", "place_of_worship",
        ),
        MappedTag("pois", "shop", 17, "supermarket", "bakery", "convenience"),
        MappedTag("pois", "tourism", 16, "hotel", "museum", "viewpoint", "information", "attraction"),
        MappedTag("pois", "natural", 12, "peak"),
    )

    // Source metadata: place names and administrative boundaries of the source data.
    private val sourceMetadata = listOf(
        MappedTag("pois", "place", 6, "city"),
        MappedTag("pois", "place", 9, "town"),
        MappedTag("pois", "place", 12, "village", "suburb"),
        MappedTag("pois", "place", 13, "hamlet", "locality"),
        MappedTag("ways", "boundary", 6, "administrative"),
    )

    fun write(content: ContentSelection, path: Path) {
        // The base group always comes first, and the other groups follow in this fixed order. No
        // tag is de-duplicated, so a key such as natural can arrive from several groups with
        // different values.
        val tags = buildList {
            addAll(base)
            if (content.roads) addAll(roads)
            if (content.pathsAndTrails) addAll(paths)
            if (content.buildings) addAll(buildings)
            if (content.landAndWater) addAll(landAndWater)
            if (content.pointsOfInterest) addAll(pointsOfInterest)
            if (content.sourceMetadata) addAll(sourceMetadata)
        }
        val xml = buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<tag-mapping xmlns="http://mapsforge.org/tag-mapping" default-zoom-appear="16" profile-name="maptools">""")
            // groupBy keeps keys in first-seen order, and base holds a way, so the ways block
            // always precedes pois. Each kind gets a single block: roads plus points of interest
            // give one ways block (sea/nosea, then the roads) and one pois block.
            tags.groupBy { it.kind }.forEach { (kind, group) ->
                appendLine("    <$kind>")
                // Each value becomes its own osm-tag line that shares the key and zoom-appear, so
                // the motorway entry expands to four lines with zoom-appear="6". Keys and values
                // go into the attributes unescaped.
                group.forEach { tag ->
                    tag.values.forEach { value ->
                        appendLine("""        <osm-tag key="${tag.key}" value="$value" zoom-appear="${tag.zoomAppear}" />""")
                    }
                }
                appendLine("    </$kind>")
            }
            appendLine("</tag-mapping>")
        }
        // Files.writeString writes UTF-8, which matches the XML declaration, and replaces any
        // existing file at path.
        Files.writeString(path, xml)
    }
}
