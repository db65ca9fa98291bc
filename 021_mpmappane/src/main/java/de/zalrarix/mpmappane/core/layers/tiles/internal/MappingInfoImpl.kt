/*
 * Holds the map and tile projections, the tile scheme settings, a distance limit and a geometry
 * factory for tile mapping, and reports whether the two projections are equal.
 */
package de.zalrarix.mpmappane.core.layers.tiles.internal

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo

class MappingInfoImpl(
    override val currentProjection: Projection,
    override val tileProjection: Projection,
    override val tileSchemeSettings: TileSchemeSettings,
    override val maxDist: Double,
    override val geometryFactory: GeometryFactoryExt
) : MappingInfo {

    /** Computed once: the projections of a mapping don't change. */
    private val compatible = currentProjection == tileProjection

    override fun hasCompatibleProjections(): Boolean = compatible
}
