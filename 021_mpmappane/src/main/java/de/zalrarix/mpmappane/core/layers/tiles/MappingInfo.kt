package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt

/**
 * How tiles of one tile scheme map onto the map's current projection.
 */
interface MappingInfo {
    val currentProjection: Projection
    val tileProjection: Projection
    val tileSchemeSettings: TileSchemeSettings

    /** The largest deviation allowed when tile outlines are reprojected, in world units of the current projection. */
    val maxDist: Double
    val geometryFactory: GeometryFactoryExt

    /**
     * True when tiles need no reprojection: the map and the tiles share one projection, so a tile
     * is a rectangle on the map.
     */
    fun hasCompatibleProjections(): Boolean
}
