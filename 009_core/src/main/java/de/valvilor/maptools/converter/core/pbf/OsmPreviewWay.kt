package de.valvilor.maptools.converter.core.pbf

public data class OsmPreviewWay(
    val id: Long,
    val nodeIds: LongArray,
    val tags: Map<String, String>,
) {
    // Node ids are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is OsmPreviewWay && id == other.id && nodeIds.contentEquals(other.nodeIds) && tags == other.tags

    /**
     * Matches equals, so equal ids, node contents and tags hash alike even with distinct arrays.
     */
    override fun hashCode(): Int = 31 * (31 * id.hashCode() + nodeIds.contentHashCode()) + tags.hashCode()
}
