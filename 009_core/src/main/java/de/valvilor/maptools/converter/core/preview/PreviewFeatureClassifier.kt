/*
 * Maps OSM tags on ways, relations and nodes to preview feature classes, POI flags and label
 * categories with an importance score. classifyWay checks highway first, then railway, waterway
 * and building, and falls through to the area rules in classifyArea, which classifyRelation also
 * uses. Buildings and POIs are thinned by id unless detailed is set, so the same id always gets
 * the same result.
 */
package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation

/** Central road/feature taxonomy for preview styling. */
public object PreviewFeatureClassifier {
    /**
     * Any highway value outside the listed ones returns null at once, even if the way also carries
     * building or landuse tags.
     */
    public fun classifyWay(
        tags: Map<String, String>,
        id: Long,
        detailed: Boolean = false,
    ): PreviewFeatureClass? =
        when (tags["highway"]) {
            "motorway", "trunk",
            "motorway_link", "trunk_link",
            -> PreviewFeatureClass.MAJOR_ROAD

            "primary", "secondary",
            "primary_link",
            -> PreviewFeatureClass.MAJOR_ROAD

            "tertiary", "tertiary_link" -> PreviewFeatureClass.MINOR_ROAD

            "residential", "living_street", "service", "unclassified" -> PreviewFeatureClass.LOCAL_ROAD

            "footway", "path", "pedestrian", "cycleway", "bridleway", "steps", "track" -> PreviewFeatureClass.PATH

            // Only ways with no highway tag reach these checks, in this order: railway, waterway,
            // building, then area tags.
            null ->
                if (tags["railway"] in setOf("rail", "light_rail", "narrow_gauge")) {
                    PreviewFeatureClass.RAILWAY
                } else {
                    when (tags["waterway"]) {
                        "river", "canal", "stream" -> PreviewFeatureClass.WATERWAY
                        else ->
                            if (tags.containsKey("building")) {
                                // Outside detailed mode, only about one building in twelve is
                                // kept; for example, id 24 is kept and id 25 is not.
                                PreviewFeatureClass.BUILDING.takeIf { detailed || id.floorMod(12) == 0 }
                            } else {
                                // A way tagged waterway=riverbank misses the waterway list above
                                // and becomes WATER_AREA here, unless it has a building tag.
                                classifyArea(tags)
                            }
                    }
                }

            else -> null
        }

    /** Relations share the area taxonomy; only multipolygon and boundary relations qualify. */
    public fun classifyRelation(relation: OsmPreviewRelation): PreviewFeatureClass? =
        classifyArea(relation.tags).takeIf { relation.tags["type"] in setOf("multipolygon", "boundary") }

    /**
     * Order matters: landuse=residential matches URBAN_AREA before the LAND rule, while
     * landuse=forest only reaches LAND.
     */
    private fun classifyArea(tags: Map<String, String>): PreviewFeatureClass? =
        when {
            tags["natural"] in setOf("water", "bay") ||
                tags["waterway"] == "riverbank" ||
                tags["landuse"] in setOf("reservoir", "basin") -> PreviewFeatureClass.WATER_AREA

            tags["landuse"] in setOf("residential", "commercial", "industrial", "retail", "construction") ->
                PreviewFeatureClass.URBAN_AREA

            tags.keys.any { it in setOf("landuse", "natural", "leisure") } -> PreviewFeatureClass.LAND
            else -> null
        }

    /**
     * A way or node counts as a POI if any listed key is present; outside detailed mode, only ids
     * divisible by 4 pass.
     */
    public fun isPoi(
        tags: Map<String, String>,
        id: Long,
        detailed: Boolean = false,
    ): Boolean =
        tags.keys.any { it in setOf("amenity", "tourism", "shop", "historic", "leisure", "office", "craft") } &&
            (detailed || (id.floorMod(4) == 0))

    /**
     * Returns a label category with an importance in 0..100, as PreviewLabel requires; suburb and
     * quarter rank below hamlet.
     */
    public fun nodeLabel(tags: Map<String, String>): Pair<PreviewLabelClass, Int>? =
        when (tags["place"]) {
            "city" -> PreviewLabelClass.CITY to 100
            "town" -> PreviewLabelClass.TOWN to 90
            "village" -> PreviewLabelClass.VILLAGE to 78
            "suburb" -> PreviewLabelClass.VILLAGE to 58
            "quarter" -> PreviewLabelClass.VILLAGE to 58
            "hamlet" -> PreviewLabelClass.VILLAGE to 68
            else -> null
        }

    public fun wayLabel(featureClass: PreviewFeatureClass): Pair<PreviewLabelClass, Int>? =
        when (featureClass) {
            PreviewFeatureClass.MAJOR_ROAD -> PreviewLabelClass.ROAD to 54
            PreviewFeatureClass.MINOR_ROAD -> PreviewLabelClass.ROAD to 38
            PreviewFeatureClass.LOCAL_ROAD -> PreviewLabelClass.ROAD to 28
            PreviewFeatureClass.PATH -> PreviewLabelClass.ROAD to 22
            // Feature classes not listed here, such as RAILWAY and BUILDING, get no label.
            PreviewFeatureClass.WATERWAY,
            PreviewFeatureClass.WATER_AREA,
            -> PreviewLabelClass.WATER to 45
            PreviewFeatureClass.LAND, PreviewFeatureClass.URBAN_AREA -> PreviewLabelClass.AREA to 30
            else -> null
        }

    /**
     * The result is always in 0 until divisor, even for negative ids: -5 gives -1, plus 4 is 3,
     * and 3 % 4 is 3.
     */
    private fun Long.floorMod(divisor: Int): Int = ((this % divisor) + divisor).toInt() % divisor
}
