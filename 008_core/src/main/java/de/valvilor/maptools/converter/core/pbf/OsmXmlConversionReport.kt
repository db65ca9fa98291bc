/*
 * Result of an OSM XML conversion: covered bounds, element counts per kind and the output path.
 */
package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path

public data class OsmXmlConversionReport(
    val bounds: GeoBounds,
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val output: Path,
)
