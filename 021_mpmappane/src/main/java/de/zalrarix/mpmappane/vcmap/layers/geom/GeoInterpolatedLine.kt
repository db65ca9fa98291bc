/*
 * Draws an open line between the interpolator's two endpoints. A geo line generator, built once by
 * the ellipsoid factory from that interpolator, gives the geographic path. Projection then joins
 * the generated points using the current viewport projection's STRAIGHT line generator.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.geo.GeoLineInterpolator
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

class GeoInterpolatedLine(
    interpolatedGeoLine: GeoLineInterpolator,
    shapeStyles: List<VCShapeStyle>,
    graphics: VCGraphics
) :
    AbstractGeoPath(
        points = listOf(interpolatedGeoLine.from, interpolatedGeoLine.to),
        closed = false,
        shapeStyles,
        graphics
    ) {

    /**
     * Created once in the constructor, so later changes to the interpolator are not picked up
     * here.
     */
    private val _geoInterpolatedLineGenerator = GIS.ellipsoidFactory.createGeoLineGenerator(interpolatedGeoLine)

    override val geoLineGenerator: GeoLineGenerator get() = _geoInterpolatedLineGenerator

    override val projectedLineGenerator: ProjectedLineGenerator get() {
        // Needs an attached viewport: the !! throws NullPointerException before one is set.
        val projection = viewport!!.projection
        return projection.getProjectedLineGenerator(GeoLineType.STRAIGHT)
    }
}
