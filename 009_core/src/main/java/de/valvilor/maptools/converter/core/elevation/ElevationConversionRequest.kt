/*
 * Bundles the input files, output path, output format and selection regions for one elevation
 * conversion; omitted execution options are detected anew for each instance.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoSelectionRegion

import java.nio.file.Path

data class ElevationConversionRequest(
    val inputs: List<Path>,
    val output: Path,
    val outputFormat: ElevationOutputFormat,
    val areas: List<GeoSelectionRegion>,
    val executionOptions: ElevationExecutionOptions = ElevationExecutionPolicy.detect(),
)
