package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * Open path through points in order. If geoLineType is omitted, later arguments must be named.
 */
class GeoPolyline(
    points: List<GeoCoordinate>,
    geoLineType: GeoLineType = GeoLineType.STRAIGHT,
    shapeStyles: List<VCShapeStyle>,
    graphics: VCGraphics
) :
    AbstractGeoLinePath(
        points = points,
        closed = false,
        geoLineType = geoLineType,
        shapeStyles = shapeStyles,
        graphics = graphics
    )
