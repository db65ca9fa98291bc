/*
 * The three element kinds a relation member can point at.
 */
package de.valvilor.maptools.converter.core.pbf

public enum class OsmRelationMemberType {
    NODE,
    WAY,
    RELATION,
}
