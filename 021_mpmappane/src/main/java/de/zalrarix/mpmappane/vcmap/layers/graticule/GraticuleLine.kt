package de.zalrarix.mpmappane.vcmap.layers.graticule

import de.zalrarix.gis.geo.GeoCoordinate

/** One graticule line at the given degree value, with its sampled points. */
data class GraticuleLine(val degrees: Double, val axis: GridAxis, val points: List<GeoCoordinate>)
