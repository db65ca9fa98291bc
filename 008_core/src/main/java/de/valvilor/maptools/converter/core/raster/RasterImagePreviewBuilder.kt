/*
 * Renders one RGBA preview image from one or more georeferenced raster files, clipped to a
 * requested area. Metadata for every input is read first. The union of their bounds is intersected
 * with the request, and that intersection sets a preview size whose long edge is 1024 pixels.
 * Sources are then opened, sorted, sampled at each pixel centre and closed in every case.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.RasterImageMetadata
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.file.Path
import kotlin.math.roundToInt

private const val PREVIEW_LONG_EDGE = 1024
/**
 * The total cache budget of 64 MiB is split evenly across the opened sources.
 */
private const val PREVIEW_CACHE_BYTES = 64L * 1024L * 1024L

object RasterImagePreviewBuilder {
    fun build(
        inputs: List<Path>,
        requestedBounds: GeoBounds,
        isCancelled: () -> Boolean = { false },
    ): RasterImagePreview {
        require(inputs.isNotEmpty()) { "Mindestens eine Bildrasterquelle ist erforderlich." }
        val metadata = inputs.map(RasterImageMetadataReader::read)
        val bounds = checkNotNull(metadata.map(RasterImageMetadata::bounds).unionOrNull()) {
            "Die Bildraster besitzen keine geografischen Grenzen."
        }.intersect(requestedBounds) ?: error("Keine Bildrasterquelle überschneidet den Vorschaubereich.")
        // Clamping the width-to-height ratio to 0.1..10 keeps the short edge at 102 pixels or
        // more; for example, 2° by 1° gives aspect 2, so the preview is 1024 by 512.
        val aspect = ((bounds.east - bounds.west) / (bounds.north - bounds.south)).coerceIn(0.1, 10.0)
        val width = if (aspect >= 1.0) PREVIEW_LONG_EDGE else (PREVIEW_LONG_EDGE * aspect).roundToInt()
        val height = if (aspect >= 1.0) (PREVIEW_LONG_EDGE / aspect).roundToInt() else PREVIEW_LONG_EDGE
        // With four inputs, each source gets 16 MiB.
        val cachePerSource = PREVIEW_CACHE_BYTES / inputs.size.coerceAtLeast(1).toLong()
        val opened = mutableListOf<RasterImageSource>()
        // Finest resolution first, so it takes precedence where sources overlap.
        val sources = try {
            // Sources without a known resolution sort last. Each opened source is recorded so that
            // a failure partway through can still close it.
            inputs.mapIndexed { index, path -> RasterImageSource(path, metadata[index], cachePerSource).also(opened::add) }
                .sortedBy { it.resolutionMeters ?: Double.MAX_VALUE }
        } catch (error: Throwable) {
            // Errors while closing are swallowed so that the original failure is the one that
            // propagates.
            opened.forEach { runCatching { it.close() } }
            throw error
        }
        return try {
            val pixels = ByteArray(width * height * 4)
            for (y in 0 until height) {
                // Cancellation is checked once per row and aborts the build by throwing.
                if (isCancelled()) error("Die Rasterbildvorschau wurde abgebrochen.")
                // Pixels are sampled at their centres, with row 0 along the northern edge.
                val latitude = bounds.north - ((y + 0.5) * (bounds.north - bounds.south) / height)
                for (x in 0 until width) {
                    val longitude = bounds.west + ((x + 0.5) * (bounds.east - bounds.west) / width)
                    // The first source in sort order that covers the point supplies the colour; if
                    // none does, the pixel stays 0, which is fully transparent.
                    val argb = sources.firstNotNullOfOrNull { source ->
                        if (source.bounds.containsCoordinate(longitude, latitude)) source.sampleArgb(longitude, latitude) else null
                    } ?: 0
                    val offset = (y * width + x) * 4
                    // Each ARGB int is written as R, G, B, A bytes.
                    pixels[offset] = (argb ushr 16 and 0xFF).toByte()
                    pixels[offset + 1] = (argb ushr 8 and 0xFF).toByte()
                    pixels[offset + 2] = (argb and 0xFF).toByte()
                    pixels[offset + 3] = (argb ushr 24 and 0xFF).toByte()
                }
            }
            RasterImagePreview(bounds, width, height, pixels)
        } finally {
            sources.forEach { runCatching { it.close() } }
        }
    }
}

private fun GeoBounds.intersect(other: GeoBounds): GeoBounds? {
    val west = maxOf(west, other.west)
    val south = maxOf(south, other.south)
    val east = minOf(east, other.east)
    val north = minOf(north, other.north)
    // Strict comparisons make bounds that only touch count as not overlapping.
    return if (west < east && south < north) GeoBounds(west, south, east, north) else null
}
