/*
 * Reads header metadata from the PBF file at the given path by handing it to PbfHeaderReader.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.PbfHeaderMetadata
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.nio.file.Path

private fun readPbfHeader(pbfOutput: Path): PbfHeaderMetadata =
    PbfHeaderReader.read(pbfOutput)
