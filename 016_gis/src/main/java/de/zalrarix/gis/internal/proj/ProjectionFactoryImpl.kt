/*
 * Maps a projection name to a new projection on each call. Only the WGS84 pseudo-Mercator name is
 * known; any other name throws IllegalArgumentException.
 */
package de.zalrarix.gis.internal.proj

import de.zalrarix.gis.GIS
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.proj.ProjectionFactory

internal object ProjectionFactoryImpl : ProjectionFactory {
    private const val WGS84_PSEUDO_MERCATOR = "WGS84-PseudoMercator"

    override fun createProjection(name: String): Projection = when (name) {
        WGS84_PSEUDO_MERCATOR -> PseudoMercatorProjection(GIS.ellipsoidFactory.WGS84, name)
        else -> throw IllegalArgumentException("Unsupported projection: $name")
    }
}
