/*
 * OSM node record holding id, latitude, longitude and string tags.
 */
package de.valvilor.maptools.converter.core.pbf

public data class OsmPreviewNode(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
    val tags: Map<String, String>,
)
