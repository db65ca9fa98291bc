/*
 * An open two-point path from `from` to `to`, drawn by AbstractGeoLinePath.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

open class GeoLine(
    from: GeoCoordinate,
    to: GeoCoordinate,
    geoLineType: GeoLineType = GeoLineType.STRAIGHT,
    shapeStyles: List<VCShapeStyle>,
    graphics: VCGraphics,
) :
    AbstractGeoLinePath(
        points = listOf(from, to),
        closed = false,
        geoLineType = geoLineType,
        shapeStyles = shapeStyles,
        graphics = graphics
    )
