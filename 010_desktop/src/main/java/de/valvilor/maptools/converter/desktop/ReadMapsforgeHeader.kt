/*
 * Reads the header metadata of the given PBF file by handing it straight to PbfHeaderReader.read.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.PbfHeaderMetadata
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.nio.file.Path

private fun readMapsforgeHeader(temporaryInput: Path): PbfHeaderMetadata = PbfHeaderReader.read(temporaryInput)
