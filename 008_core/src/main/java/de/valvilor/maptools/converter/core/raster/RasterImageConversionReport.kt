/*
 * Output path and sampled versus populated pixel counts of a raster conversion.
 */
package de.valvilor.maptools.converter.core.raster

import java.nio.file.Path

public data class RasterImageConversionReport(
    public val output: Path,
    public val sampledPixels: Long,
    public val populatedPixels: Long,
)
