/*
 * Draws a geographic path as a single VCPath held by the base class, placed through a render
 * transformation. initGeometry must run before render. It builds a RenderTrafo from the world
 * bounds' reference point and the viewport's pixels per world meter. It then derives the
 * accumulated offset-and-scale transformation and installs a PathRenderer that uses the same
 * RenderTrafo. render composes the viewport's world-to-display matrix with that transformation and
 * draws rootPath with all shape styles inside the transformed scope.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGenericGeoPath
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import org.locationtech.jts.geom.util.AffineTransformation

abstract class AbstractGeoPath(
    points: List<GeoCoordinate?>,
    closed: Boolean,
    shapeStyles: List<VCShapeStyle>,
    val graphics: VCGraphics,
) : AbstractGenericGeoPath<VCShapeStyle?, VCPath?>(points, closed, shapeStyles, null), VCGeoGeometry {
    protected lateinit var renderTrafo: RenderTrafo

    protected var inverseRenderScale = 0.0
    /**
     * Assigned only in initGeometry; reading it earlier, as render does, throws because the
     * property is lateinit.
     */
    protected lateinit var renderAccumTrafo: AffineTransformation

    init {
        maxDistRatioUpperLimit = UPPER_LIMIT
        maxDistRatioLowerLimit = LOWER_LIMIT
        // Until initGeometry replaces it with the reciprocal of renderScale, the inverse scale
        // stays neutral.
        inverseRenderScale = 1.0
    }

    protected open fun copyGeometry() {}

    protected open fun applyStylesToGeometry() {}

    override fun initGeometry() {
        // The scale argument is pixels per world meter, for example 0.5 when worldMetersPerPixel
        // is 2.
        renderTrafo = RenderTrafo(viewport!!.getWorldBounds().getRefPoint(), 1.0 / (viewport!!.worldMetersPerPixel))
        inverseRenderScale = 1.0 / renderTrafo.renderScale
        val renderOffsetTrafo = AffineTransformation.translationInstance(renderTrafo.renderOffset.getX(), renderTrafo.renderOffset.getY())
        val renderScaleTrafo = (AffineTransformation.scaleInstance(inverseRenderScale, inverseRenderScale))
        // composeBefore applies the receiver first, so points are translated by renderOffset and
        // then scaled by inverseRenderScale; it also changes renderOffsetTrafo in place.
        renderAccumTrafo = renderOffsetTrafo.composeBefore(renderScaleTrafo)
        // Installed before super.initGeometry, so the base class initializes with a renderer built
        // on this renderTrafo.
        setPathRenderer(PathRenderer(graphics, renderTrafo))
        super.initGeometry()
    }

    override fun updateGeometry() {
        super.updateGeometry()
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        val worldToDisplayTrafo =
            AffineTransformation(viewport!!.getWorldToDisplayTransformMatrixEntries())
        // A fresh world-to-display transformation is created on each call because composeBefore
        // changes its receiver; the result applies it before renderAccumTrafo.
        mapDrawScope.withTransformation(
            worldToDisplayTrafo.composeBefore(renderAccumTrafo)) { mapDrawScope: VCDrawScope ->
                mapDrawScope.drawPath(
                    rootPath!!,
                    globalAlpha,
                    shapeStyles
                )
            }
    }

    protected companion object {
        private const val UPPER_LIMIT = 4.0
        private const val LOWER_LIMIT = 1.0 / 8.0
    }
}
