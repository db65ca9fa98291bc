package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.raster.Viewport

/**
 * A geometry given in geographic coordinates and drawn onto a map. Before it is drawn, and again
 * whenever the viewport changes, it is prepared for the viewport (null: none yet).
 */
interface GeoGeometry {
    fun prepare(viewport: Viewport?)
}
