/*
 * Holds one input path with its schema, zipped together in parse.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path

data class PoiMergeSource(
    val path: Path,
    val schema: PoiSchemaVersion,
)
