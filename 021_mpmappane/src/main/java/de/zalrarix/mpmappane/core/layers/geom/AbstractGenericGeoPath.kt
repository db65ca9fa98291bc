package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.Viewport
import kotlin.math.hypot

/**
 * A path through geographic [points], drawn with shape styles of type [S] as a path of type [P]
 * that a [GeoPathRenderer] builds. A null point breaks the path: the next point starts a new part.
 *
 * Lines between points run as the [geoLineGenerator] makes them (or, without one, as the
 * [projectedLineGenerator] does in the projection, or else straight in the projection). They are
 * sampled so that no chord strays more than half a display pixel from the line. The geometry is
 * built again ([initGeometry]) for a new projection, and when the world units per pixel change by
 * more than [maxDistRatioUpperLimit] or less than [maxDistRatioLowerLimit] times; otherwise the
 * path is kept ([updateGeometry]) and only drawn with the new viewport.
 */
abstract class AbstractGenericGeoPath<S, P>(
    val points: List<GeoCoordinate?>,
    val closed: Boolean,
    val shapeStyles: List<S & Any>,
    private var pathRenderer: GeoPathRenderer<P>?
) : GeoGeometry {

    var maxDistRatioUpperLimit: Double = 2.0
    var maxDistRatioLowerLimit: Double = 0.5

    var viewport: Viewport? = null
        private set

    /** The path built by the last [initGeometry]; null before the first viewport. */
    protected var rootPath: P? = null

    protected open val geoLineGenerator: GeoLineGenerator? get() = null
    protected open val projectedLineGenerator: ProjectedLineGenerator? get() = null

    private var builtProjection: Projection? = null
    private var builtMaxDist = 0.0

    fun setPathRenderer(pathRenderer: GeoPathRenderer<P>) {
        this.pathRenderer = pathRenderer
    }

    override fun prepare(viewport: Viewport?) {
        this.viewport = viewport
        if (viewport == null) return
        val ratio = maxDistFor(viewport) / builtMaxDist
        if (viewport.projection != builtProjection || ratio > maxDistRatioUpperLimit || ratio < maxDistRatioLowerLimit) {
            initGeometry()
        } else {
            updateGeometry()
        }
    }

    /** Samples the lines for the current viewport and builds [rootPath]. */
    protected open fun initGeometry() {
        val viewport = viewport!!
        builtProjection = viewport.projection
        builtMaxDist = maxDistFor(viewport)
        rootPath = pathRenderer!!.render(projectedParts(viewport.projection, builtMaxDist), closed)
    }

    protected open fun updateGeometry() {}

    private fun maxDistFor(viewport: Viewport): Double = viewport.worldMetersPerPixel * 0.5

    private fun projectedParts(projection: Projection, maxDist: Double): List<List<ProjectedCoordinate>> {
        val parts = mutableListOf<MutableList<GeoCoordinate>>()
        var current: MutableList<GeoCoordinate>? = null
        for (point in points) {
            if (point == null) {
                current = null
            } else {
                if (current == null) current = mutableListOf<GeoCoordinate>().also { parts += it }
                current += point
            }
        }
        return parts.map { part ->
            val corners = if (closed && part.size > 2) part + part.first() else part
            val projected = mutableListOf(projection.toProjectedCoordinate(corners.first()))
            for (i in 1 until corners.size) {
                sampleLine(projection, corners[i - 1], corners[i], maxDist, projected)
            }
            projected
        }
    }

    /** Adds the points after [from] up to [to] to [out]. */
    private fun sampleLine(
        projection: Projection,
        from: GeoCoordinate,
        to: GeoCoordinate,
        maxDist: Double,
        out: MutableList<ProjectedCoordinate>
    ) {
        val p0 = projection.toProjectedCoordinate(from)
        val p1 = projection.toProjectedCoordinate(to)
        val geoGenerator = geoLineGenerator
        val projectedGenerator = projectedLineGenerator
        val interpolator = geoGenerator?.createInterpolator(from, to)
        val pointAt: (Double) -> ProjectedCoordinate = { fraction ->
            when {
                interpolator != null -> projection.toProjectedCoordinate(interpolator.pointAt(fraction))
                projectedGenerator != null -> projectedGenerator.pointAt(p0, p1, fraction)
                else -> if (fraction < 1.0) p0 else p1
            }
        }
        sample(pointAt, 0.0, p0, 1.0, p1, maxDist, 0, out)
    }

    private fun sample(
        pointAt: (Double) -> ProjectedCoordinate,
        f0: Double, p0: ProjectedCoordinate,
        f1: Double, p1: ProjectedCoordinate,
        maxDist: Double,
        depth: Int,
        out: MutableList<ProjectedCoordinate>
    ) {
        val fm = (f0 + f1) / 2
        val pm = pointAt(fm)
        // A line is split at least twice, so a curve whose midpoint lies on the chord is still caught.
        val off = hypot(pm.x - (p0.x + p1.x) / 2, pm.y - (p0.y + p1.y) / 2)
        if (depth < MAX_DEPTH && pm.x.isFinite() && pm.y.isFinite() && (depth < MIN_DEPTH && geoLineGenerator != null || off > maxDist)) {
            sample(pointAt, f0, p0, fm, pm, maxDist, depth + 1, out)
            sample(pointAt, fm, pm, f1, p1, maxDist, depth + 1, out)
        } else {
            out += p1
        }
    }

    private companion object {
        const val MIN_DEPTH = 2
        const val MAX_DEPTH = 12
    }
}
