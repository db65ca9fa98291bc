/*
 * Draws a marker path at a geographic location, turned by the viewport rotation plus the marker's
 * azimuth. Viewport callbacks refresh a cached display position. Render reads that position to
 * translate, then rotates about the new origin.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

open class GeoMarker(
    location: GeoCoordinate,
    val markerPath: VCPath,
    azimuthDeg: Double,
    val shapeStyles: List<VCShapeStyle>
) : AbstractGeoMarker(), VCGeoGeometry {

    /**
     * Display coordinates of worldLocation, set in updateData; both stay 0.0 until a viewport is
     * attached.
     */
    private var deltaX = 0.0
    private var deltaY = 0.0

    init {
        this.location = location
        this.azimuthDeg = azimuthDeg
    }

    fun updateLocation(location: GeoCoordinate) {
        this.location = location
        updateTranslate()
    }

    fun updateAzimuth(azimuthDeg: Double) {
        this.azimuthDeg = azimuthDeg
        updateRotate()
    }

    override fun onViewportAndProjectionChange() {
        super.onViewportAndProjectionChange()
        viewport?.let {
            updateData()
        }
    }

    override fun onViewportChange() {
        viewport?.let {
            updateData()
        }
    }

    /**
     * Both viewport and worldLocation must be non-null here; the callers check only the viewport.
     */
    private fun updateData() {
        val viewport = viewport!!
        val worldLocation = worldLocation!!
        val d = viewport.toDisplayCoordinate(worldLocation)
        deltaX = d.x
        deltaY = d.y
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        val viewport = viewport!!
        // Example: a viewport rotation of 30 plus an azimuth of 45 draws the marker turned 75
        // degrees.
        val deltaDegrees = viewport.rotation + azimuthDeg
        mapDrawScope.withTranslation(deltaX, deltaY) {
            // The rotation pivot is (0, 0) after the translation, so the marker turns about its
            // own location.
            it.withRotation(0.0, 0.0, deltaDegrees) {
                it.drawPath(markerPath, globalAlpha, shapeStyles)
            }
        }
    }
}
