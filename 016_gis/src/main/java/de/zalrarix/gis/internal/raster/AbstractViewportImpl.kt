/*
 * Builds one affine transformation from world (projected) coordinates to display pixels, and its
 * inverse, once at construction, then derives the world boundary and axis-aligned world bounds
 * from the display rectangle. The properties depend on each other in declaration order:
 * worldMetersPerPixel, worldToDisplay, displayToWorld, worldBoundaryInternal, worldBounds.
 * Subclasses supply only computeGeoBounds, which runs lazily on the first getGeoBounds, after
 * their own fields are initialized. The geographic conversions go through the projection.
 */
package de.zalrarix.gis.internal.raster

import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.internal.proj.ProjectedBoundsImpl
import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.Viewport
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import kotlin.math.cos
import kotlin.math.sin

/**
 * The transformation between world and display: a world offset from the world reference point,
 * divided by the world units per pixel, y flipped, turned by the rotation (clockwise on the
 * display) and added to the display reference point.
 */
internal abstract class AbstractViewportImpl(
    private val projection: Projection,
    private val displayBounds: RasterBounds,
    private val rotation: Double,
    private val scale: Double,
    private val dpi: Double,
    private val displayRefPoint: RasterCoordinate,
    private val worldRefPoint: ProjectedCoordinate,
) : Viewport {

    /**
     * One pixel is 1 / dpi inch on the display and stands for scale times as much in the world;
     * for example scale 10000 at 96 dpi gives 10000 * 0.0254 / 96, about 2.646 m per pixel.
     */
    private val worldMetersPerPixel = scale * METERS_PER_INCH / dpi

    /**
     * With m the meters per pixel, display x = c * x + s * y + tx and display y = s * x - c * y +
     * ty, and the offsets make worldRefPoint land exactly on displayRefPoint. At rotation 0 and m
     * = 2, a point 10 m east and 10 m north of the reference goes to (+5, -5) px, since display y
     * grows downward. At 90 degrees north points to display right.
     */
    private val worldToDisplay: AffineTransformation = run {
        val c = cos(Math.toRadians(rotation)) / worldMetersPerPixel
        val s = sin(Math.toRadians(rotation)) / worldMetersPerPixel
        val wx = worldRefPoint.x
        val wy = worldRefPoint.y
        AffineTransformation(
            c, s, displayRefPoint.x - c * wx - s * wy,
            s, -c, displayRefPoint.y - s * wx + c * wy,
        )
    }

    /**
     * The determinant is -(c * c + s * s) = -1 / (m * m), which is nonzero for any finite positive
     * m.
     */
    private val displayToWorld: AffineTransformation = worldToDisplay.inverse

    /**
     * The display's corners min/min, max/min, max/max, min/max in world coordinates, closed by
     * the first corner again.
     */
    protected val worldBoundaryInternal: List<Coordinate> = run {
        val b = displayBounds
        val corners = listOf(
            Coordinate(b.minX, b.minY), Coordinate(b.maxX, b.minY),
            Coordinate(b.maxX, b.maxY), Coordinate(b.minX, b.maxY),
        ).map { displayToWorld.transform(it, Coordinate()) }
        // The corners are transformed in the order min/min, max/min, max/max, min/max.
        corners + corners[0]
    }

    /**
     * Under rotation the world corners are turned, so these bounds enclose the rotated display
     * rectangle rather than matching it; at rotation 0 they equal the corners.
     */
    private val worldBounds: ProjectedBounds = ProjectedBoundsImpl(
        projection,
        worldBoundaryInternal.minOf { it.x }, worldBoundaryInternal.minOf { it.y },
        worldBoundaryInternal.maxOf { it.x }, worldBoundaryInternal.maxOf { it.y },
    )

    /**
     * Kotlin's lazy is synchronized by default, so computeGeoBounds runs at most once.
     */
    private val lazyGeoBounds: GeoBounds by lazy { computeGeoBounds() }

    protected abstract fun computeGeoBounds(): GeoBounds

    override fun getProjection(): Projection = projection

    override fun getDisplayBounds(): RasterBounds = displayBounds

    override fun getRotation(): Double = rotation

    override fun getScale(): Double = scale

    override fun getDpi(): Double = dpi

    override fun getDisplayRefPoint(): RasterCoordinate = displayRefPoint

    override fun getWorldRefPoint(): ProjectedCoordinate = worldRefPoint

    override fun getWorldMetersPerPixel(): Double = worldMetersPerPixel

    override fun getWorldBounds(): ProjectedBounds = worldBounds

    override fun getGeoBounds(): GeoBounds = lazyGeoBounds

    /**
     * JTS gives the six entries m00, m01, m02, m10, m11, m12 in that order.
     */
    override fun getWorldToDisplayTransformMatrixEntries(): DoubleArray = worldToDisplay.matrixEntries

    override fun createRasterCoordinate(x: Double, y: Double): RasterCoordinate = RasterCoordinateImpl(x, y)

    override fun toDisplayCoordinate(worldCoordinate: ProjectedCoordinate): RasterCoordinate {
        val d = worldToDisplay.transform(Coordinate(worldCoordinate.x, worldCoordinate.y), Coordinate())
        return RasterCoordinateImpl(d.x, d.y)
    }

    /**
     * Projects the location first, then applies the world-to-display matrix.
     */
    override fun toDisplayCoordinate(location: GeoCoordinate): RasterCoordinate =
        toDisplayCoordinate(projection.toProjectedCoordinate(location))

    override fun toWorldCoordinate(rasterCoordinate: RasterCoordinate): ProjectedCoordinate {
        val w = displayToWorld.transform(Coordinate(rasterCoordinate.x, rasterCoordinate.y), Coordinate())
        return projection.createProjectedCoordinate(w.x, w.y)
    }

    /**
     * Reverses toDisplayCoordinate for a GeoCoordinate: display to world through the inverse
     * matrix, then world to geographic through the projection.
     */
    override fun toGeoCoordinate(rasterCoordinate: RasterCoordinate): GeoCoordinate =
        toWorldCoordinate(rasterCoordinate).let { projection.toGeoCoordinate(it.x, it.y) }

    override fun toString(): String =
        "Viewport [projection=$projection, displayBounds=$displayBounds, rotation=$rotation, scale=$scale, dpi=$dpi, " +
            "displayRefPoint=$displayRefPoint, worldRefPoint=$worldRefPoint]"

    private companion object {
        /**
         * An inch is exactly 0.0254 m.
         */
        const val METERS_PER_INCH = 0.0254
    }
}
