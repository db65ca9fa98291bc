package de.zalrarix.mpmappane.vmap.layers.geom

import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/**
 * This is a VMapLayer base class for GeoCoordinate-based GeoGeometry objects
 * that are drawn onto the map canvas.
 *
 * GeoGeometryVMapLayer provides ways to add, remove and replace
 * [GeoGeometry] objects of the layer. The geometries are prepared
 * for the current viewport and prepared again whenever the viewport changes.
 */
abstract class GeoGeometryVMapLayer(
    id: String
) : AbstractVMapLayer(id) {

    /**
     * Every change assigns a new persistent list instead of mutating this one, so a list read
     * earlier stays unchanged.
     */
    protected var geoGeometries : PersistentList<GeoGeometry> = persistentListOf()

    /**
     * Prepares a [GeoGeometry] for the current viewport, adds it to this
     * layer and requests a redraw.
     */
    @Suppress("unused")
    protected fun addGeoGeometry(geoGeometry: GeoGeometry) {
        // Prepared for the viewport currently held in mapState; before any mapStateChanged call,
        // that is the viewport of MapState.DEFAULT.
        geoGeometry.prepare(mapState.viewport)
        geoGeometries = geoGeometries.adding(geoGeometry)
        onRedrawRequested?.invoke()
    }

    /**
     * Removes a [GeoGeometry] from this layer and requests a redraw.
     *
     * If the geometry is not contained in the layer, the layer's content
     * stays unchanged.
     */
    protected fun removeGeoGeometry(geoGeometry: GeoGeometry) {
        // A redraw is requested even when the geometry was not in the list.
        geoGeometries = geoGeometries.removing(geoGeometry)
        onRedrawRequested?.invoke()
    }

    /**
     * Replaces all geometries; called with no arguments, it leaves the layer empty.
     */
    protected fun setGeoGeometries(vararg newGeoGeometries: GeoGeometry) {
        val newMutableGeoGeometries = mutableListOf<GeoGeometry>()
        for (geoGeometry in newGeoGeometries) {
            geoGeometry.prepare(mapState.viewport)
            newMutableGeoGeometries.add(geoGeometry)
        }
        geoGeometries = newMutableGeoGeometries.toPersistentList()
        onRedrawRequested?.invoke()
    }

    protected fun removeGeoGeometries() {
        geoGeometries = geoGeometries.cleared()
        onRedrawRequested?.invoke()
    }

    override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
        // super runs first so that mapState, read below, already holds newMapState.
        super.mapStateChanged(oldMapState, newMapState)
        // Only a viewport change prepares the geometries again; other state changes leave them as
        // they are.
        if (oldMapState.viewport != newMapState.viewport) {
            geoGeometries.forEach { it.prepare(mapState.viewport) }
        }
    }

}
