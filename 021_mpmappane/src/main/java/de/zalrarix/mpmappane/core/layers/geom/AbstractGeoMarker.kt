package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.raster.Viewport

/**
 * A geometry drawn at one geographic [location], e.g. a symbol turned by [azimuthDeg]. It keeps the
 * location projected into the viewport's projection as [worldLocation].
 *
 * [prepare] calls [onViewportAndProjectionChange] for the first viewport and whenever the
 * projection changes, and [onViewportChange] for any other new viewport.
 */
abstract class AbstractGeoMarker : GeoGeometry {

    var viewport: Viewport? = null
        protected set

    var location: GeoCoordinate? = null
        set(value) {
            field = value
            worldLocation = projected(value)
        }

    var worldLocation: ProjectedCoordinate? = null
        protected set

    /** Clockwise from north, in degrees. */
    var azimuthDeg: Double = 0.0

    override fun prepare(viewport: Viewport?) {
        val projectionChanged = this.viewport?.projection != viewport?.projection
        this.viewport = viewport
        if (viewport == null) return
        if (projectionChanged) onViewportAndProjectionChange() else onViewportChange()
    }

    /** Projects the location anew; subclasses update their display data after calling this. */
    protected open fun onViewportAndProjectionChange() {
        worldLocation = projected(location)
    }

    protected open fun onViewportChange() {}

    /** To be called after the location changed while a viewport is set. */
    protected fun updateTranslate() {
        worldLocation = projected(location)
        if (viewport != null) onViewportChange()
    }

    /** To be called after the azimuth changed while a viewport is set. */
    protected fun updateRotate() {
        if (viewport != null) onViewportChange()
    }

    private fun projected(location: GeoCoordinate?): ProjectedCoordinate? {
        val projection = viewport?.projection ?: return null
        return location?.let { projection.toProjectedCoordinate(it) }
    }
}
