package de.zalrarix.mpmappane.core.map

import de.zalrarix.gis.GIS
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.util.normalizedValue180

/**
 * The state of a map pane: what the [viewport] shows. The world reference point is shown at the
 * display reference point; scaling and rotation pivot on that pair.
 *
 * Every `with…` method returns this same instance when nothing changes, and a new one otherwise,
 * so the pane (which compares states by identity) notifies its layers only on a real change.
 */
class MapState private constructor(
    val projection: Projection,
    val displayBounds: RasterBounds,
    val dpi: Double,
    /** The map scale denominator (1:scale): a larger scale shows more ground. */
    val scale: Double,
    /** The map orientation in degrees, clockwise on the display. */
    val mapOrientation: Double,
    /** While true the orientation stays at 0 and rotations are ignored. */
    val mapOrientationNorthUp: Boolean,
    val worldRefPoint: ProjectedCoordinate,
    val displayRefPoint: RasterCoordinate,
    val relativeDisplayRefPoint: RelativePosition,
    /** While true a change of the display bounds moves the display reference point to [relativeDisplayRefPoint]. */
    val useRelativeDisplayRefPoint: Boolean,
) {

    val viewport: Viewport = GIS.viewportFactory.createViewport(
        projection,
        displayBounds,
        mapOrientation,
        scale,
        dpi,
        displayRefPoint,
        worldRefPoint
    )

    private fun copy(
        projection: Projection = this.projection,
        displayBounds: RasterBounds = this.displayBounds,
        dpi: Double = this.dpi,
        scale: Double = this.scale,
        mapOrientation: Double = this.mapOrientation,
        mapOrientationNorthUp: Boolean = this.mapOrientationNorthUp,
        worldRefPoint: ProjectedCoordinate = this.worldRefPoint,
        displayRefPoint: RasterCoordinate = this.displayRefPoint,
        relativeDisplayRefPoint: RelativePosition = this.relativeDisplayRefPoint,
        useRelativeDisplayRefPoint: Boolean = this.useRelativeDisplayRefPoint,
    ): MapState =
        if (projection == this.projection && displayBounds == this.displayBounds && dpi == this.dpi &&
            scale == this.scale && mapOrientation == this.mapOrientation &&
            mapOrientationNorthUp == this.mapOrientationNorthUp && worldRefPoint == this.worldRefPoint &&
            displayRefPoint == this.displayRefPoint && relativeDisplayRefPoint == this.relativeDisplayRefPoint &&
            useRelativeDisplayRefPoint == this.useRelativeDisplayRefPoint
        ) {
            this
        } else {
            MapState(
                projection, displayBounds, dpi, scale, mapOrientation, mapOrientationNorthUp,
                worldRefPoint, displayRefPoint, relativeDisplayRefPoint, useRelativeDisplayRefPoint
            )
        }

    /** The display point at [position] of the display bounds, e.g. (0.5, 0.5) is the centre. */
    private fun displayPointAt(position: RelativePosition, bounds: RasterBounds = displayBounds): RasterCoordinate =
        viewport.createRasterCoordinate(
            bounds.minX + position.x * bounds.width,
            bounds.minY + position.y * bounds.height
        )

    /** The world reference point is carried over to the new projection through its geographic location. */
    fun withProjection(projection: Projection): MapState =
        if (projection == this.projection) this
        else copy(
            projection = projection,
            worldRefPoint = projection.toProjectedCoordinate(viewport.toGeoCoordinate(displayRefPoint))
        )

    fun withDisplayBounds(displayBounds: RasterBounds): MapState =
        copy(
            displayBounds = displayBounds,
            displayRefPoint = if (useRelativeDisplayRefPoint) displayPointAt(relativeDisplayRefPoint, displayBounds) else displayRefPoint
        )

    fun withDPI(dpi: Double): MapState = copy(dpi = dpi)

    /** Shows [worldRefPoint] at the display reference point. */
    fun withWorldRefPoint(worldRefPoint: ProjectedCoordinate): MapState = copy(worldRefPoint = worldRefPoint)

    /** Shows the world reference point at [displayRefPoint]: the map moves. */
    fun withDisplayRefPoint(displayRefPoint: RasterCoordinate): MapState = copy(displayRefPoint = displayRefPoint)

    /** Shows the world reference point at the display point at [relativeDisplayRefPoint]: the map moves. */
    fun withRasterDisplayRefPoint(relativeDisplayRefPoint: RelativePosition): MapState =
        copy(displayRefPoint = displayPointAt(relativeDisplayRefPoint), relativeDisplayRefPoint = relativeDisplayRefPoint)

    fun withUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean): MapState =
        copy(useRelativeDisplayRefPoint = useRelativeDisplayRefPoint)

    /** Makes the display point at [relativeDisplayRefPoint] and the world point shown there the reference pair; the map stays. */
    fun withBothRefPoints(relativeDisplayRefPoint: RelativePosition): MapState =
        withBothRefPoints(displayPointAt(relativeDisplayRefPoint)).copy(relativeDisplayRefPoint = relativeDisplayRefPoint)

    /** Makes [displayRefPoint] and the world point shown there the reference pair; the map stays. */
    fun withBothRefPoints(displayRefPoint: RasterCoordinate): MapState =
        copy(displayRefPoint = displayRefPoint, worldRefPoint = viewport.toWorldCoordinate(displayRefPoint))

    /** Shows [worldRefPoint] at the display point at the relative display reference point (the centre by default). */
    fun withBothRefPoints(worldRefPoint: ProjectedCoordinate): MapState =
        copy(displayRefPoint = displayPointAt(relativeDisplayRefPoint), worldRefPoint = worldRefPoint)

    fun withScale(scale: Double): MapState = copy(scale = scale)

    fun withMapOrientationNorthUp(mapOrientationNorthUp: Boolean): MapState =
        copy(
            mapOrientationNorthUp = mapOrientationNorthUp,
            mapOrientation = if (mapOrientationNorthUp) 0.0 else mapOrientation
        )

    /** Ignored while the map is kept north-up; folded into (-180, 180], so the way back to north-up is the shorter one. */
    fun withMapOrientation(mapOrientation: Double): MapState =
        if (mapOrientationNorthUp) this else copy(mapOrientation = normalizedValue180(mapOrientation))

    /** Moves the map content by [deltaX], [deltaY] display pixels. */
    fun withTranslationBy(deltaX: Double, deltaY: Double): MapState =
        copy(displayRefPoint = viewport.createRasterCoordinate(displayRefPoint.x + deltaX, displayRefPoint.y + deltaY))

    /** Moves the map content by [deltaX], [deltaY] display pixels, with [pivot] as the new display reference point. */
    fun withTranslationBy(deltaX: Double, deltaY: Double, pivot: RasterCoordinate): MapState =
        withBothRefPoints(pivot).withTranslationBy(deltaX, deltaY)

    /** Zooms in by [factor] (> 1 shows less ground, larger) about the display reference point. */
    fun withScaleBy(factor: Double): MapState = copy(scale = scale / factor)

    /** Zooms in by [factor] about [pivot], which stays where it is on the display. */
    fun withScaleBy(factor: Double, pivot: RasterCoordinate): MapState =
        withBothRefPoints(pivot).withScaleBy(factor)

    /** Turns the map clockwise by [deltaDeg] about the display reference point; ignored while north-up. */
    fun withRotationBy(deltaDeg: Double): MapState = withMapOrientation(mapOrientation + deltaDeg)

    /** Turns the map clockwise by [deltaDeg] about [pivot]; ignored while north-up. */
    fun withRotationBy(deltaDeg: Double, pivot: RasterCoordinate): MapState =
        if (mapOrientationNorthUp) this else withBothRefPoints(pivot).withRotationBy(deltaDeg)

    override fun toString(): String =
        "MapState(scale=$scale, mapOrientation=$mapOrientation, worldRefPoint=$worldRefPoint, displayRefPoint=$displayRefPoint, displayBounds=$displayBounds, dpi=$dpi)"

    companion object {
        val RELATIVE_CENTER_POINT: RelativePosition = RelativePosition(0.5, 0.5)

        /** The world as a whole (Web Mercator, 1:100,000,000) centred on 0°/0° in a 256 x 256 pixel display at 96 dpi. */
        val DEFAULT: MapState = run {
            val projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
            val displayBounds = GIS.viewportFactory.createRasterBounds(0.0, 0.0, 256.0, 256.0)
            MapState(
                projection,
                displayBounds,
                96.0,
                100_000_000.0,
                0.0,
                false,
                projection.createProjectedCoordinate(0.0, 0.0),
                GIS.viewportFactory.createRasterCoordinate(128.0, 128.0),
                RELATIVE_CENTER_POINT,
                false
            )
        }
    }
}
