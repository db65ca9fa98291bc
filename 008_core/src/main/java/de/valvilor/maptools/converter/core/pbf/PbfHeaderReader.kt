package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.PbfHeaderMetadata
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Reads the OSMHeader block at the start of an OSM PBF file. */
object PbfHeaderReader {
    fun read(path: Path): PbfHeaderMetadata {
        val (entry, blob) = Files.newInputStream(path).buffered().use { input ->
            PbfBlockScanner.readBlock(input, sequence = 0, offset = 0L)
        } ?: throw IOException("Die PBF-Datei ist leer: $path")
        if (entry.type != "OSMHeader") throw IOException("Die PBF-Datei beginnt nicht mit einem OSMHeader.")
        return parseHeaderBlock(PbfDataBlockReader.unpackBlob(blob, entry))
    }

    private fun parseHeaderBlock(bytes: ByteArray): PbfHeaderMetadata {
        val reader = ProtoReader(bytes)
        var bounds: GeoBounds? = null
        val required = mutableListOf<String>()
        val optional = mutableListOf<String>()
        var writingProgram: String? = null
        var source: String? = null
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                1 -> bounds = parseBoundingBox(reader.readBytes(tag))
                4 -> required += reader.readString(tag)
                5 -> optional += reader.readString(tag)
                16 -> writingProgram = reader.readString(tag)
                17 -> source = reader.readString(tag)
                else -> reader.skip(tag)
            }
        }
        return PbfHeaderMetadata(bounds, required, optional, writingProgram, source)
    }

    /** HeaderBBox holds left, right, top and bottom in nanodegrees; a degenerate box yields null. */
    private fun parseBoundingBox(bytes: ByteArray): GeoBounds? {
        val reader = ProtoReader(bytes)
        val values = LongArray(4)
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            if (tag.fieldNumber in 1..4) values[tag.fieldNumber - 1] = reader.readSInt64(tag) else reader.skip(tag)
        }
        val (west, east, north, south) = values.map { it / 1e9 }
        return runCatching { GeoBounds(west = west, south = south, east = east, north = north) }.getOrNull()
    }
}
