package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import org.locationtech.jts.geom.Envelope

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

/**
 * The axis-parallel box around the corners of this box of [from]'s plane, each taken through its
 * geographic location into [to]: a reprojected rectangle need not stay axis-parallel.
 */
internal fun ProjectedBounds.reprojectedBox(from: Projection, to: Projection): Envelope {
    val corners = listOf(minX to minY, minX to maxY, maxX to maxY, maxX to minY)
        .map { (x, y) -> to.toProjectedCoordinate(from.toGeoCoordinate(x, y)) }
    return Envelope(corners.minOf { it.x }, corners.maxOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.y })
}
