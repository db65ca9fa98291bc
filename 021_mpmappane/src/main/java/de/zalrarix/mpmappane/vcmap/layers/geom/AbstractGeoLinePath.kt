/*
 * Fixes a GeoLineType for a geographic path and supplies both line generators from it. Each getter
 * is evaluated again on every access from the current viewport's projection, so the generators
 * follow projection changes. The viewport must be set first, because viewport!! throws otherwise.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

abstract class AbstractGeoLinePath(
    points: List<GeoCoordinate>, closed: Boolean,
    val geoLineType: GeoLineType,
    shapeStyles: List<VCShapeStyle>,
    graphics: VCGraphics,
) : AbstractGeoPath(points, closed, shapeStyles, graphics) {
    /**
     * Uses the projection's own ellipsoid, so lines are generated on the same ellipsoid the
     * viewport projects with.
     */
    override val geoLineGenerator: GeoLineGenerator
        get() = GIS.ellipsoidFactory.getGeoLineGenerator(viewport!!.projection.ellipsoid, geoLineType)

    override val projectedLineGenerator: ProjectedLineGenerator
        get() = viewport!!.projection.getProjectedLineGenerator(geoLineType)
}
