/*
 * Reads the header metadata of a PBF file for the desktop export flow.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.PbfHeaderMetadata
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.nio.file.Path

/**
 * Delegates directly to PbfHeaderReader.
 */
internal suspend fun readPbfHeader(temporaryInput: Path): PbfHeaderMetadata {
    return PbfHeaderReader.read(temporaryInput)
}
