/*
 * Samples a pixel from several raster sources, working in the reference source's native
 * coordinates.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoSelectionRegion

internal class MergedRasterImageSampler(
    private val sources: List<RasterImageSource>,
    private val areas: List<GeoSelectionRegion>,
    private val reference: RasterImageSource,
) {
    fun sample(x: Double, y: Double): Int? {
        val wgs84 = reference.nativeToWgs84(x, y)
        // Areas are tested in WGS84 with latitude first, and a point inside any one area passes.
        if (areas.none { it.contains(wgs84.y, wgs84.x) }) return null
        // The first source in list order that returns a colour wins.
        for (source in sources) {
            val argb = source.sampleArgbNative(x, y)
            if (argb != null) return argb
        }
        return null
    }
}
