/*
 * OSM relation record holding its id, an ordered member list and tags.
 */
package de.valvilor.maptools.converter.core.pbf

public data class OsmPreviewRelation(
    val id: Long,
    val members: List<OsmRelationMember>,
    val tags: Map<String, String>,
)
