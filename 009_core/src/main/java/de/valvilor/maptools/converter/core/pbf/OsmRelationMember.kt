/*
 * One relation member: the referenced id, its element type and role.
 */
package de.valvilor.maptools.converter.core.pbf

public data class OsmRelationMember(
    val id: Long,
    val type: OsmRelationMemberType,
    val role: String,
)
