package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Path

/** Request for native-resolution mosaic and crop generation. */
public data class RasterImageConversionRequest(
    public val inputs: List<Path>,
    public val output: Path,
    public val areas: List<GeoSelectionRegion>,
)
