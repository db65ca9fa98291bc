package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.PbfHeaderMetadata
import java.io.DataInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Reads the OSMHeader block at the start of an OSM PBF file. */
object PbfHeaderReader {
    private const val MAX_BLOB_HEADER_SIZE = 64 * 1024
    private const val MAX_BLOB_SIZE = 32 * 1024 * 1024

    fun read(path: Path): PbfHeaderMetadata {
        val block = DataInputStream(Files.newInputStream(path).buffered()).use { input ->
            val headerSize = input.readBigEndianIntOrNull()
                ?: throw IOException("Die PBF-Datei ist leer: $path")
            if (headerSize !in 1..MAX_BLOB_HEADER_SIZE) {
                throw IOException("Ungültige PBF-BlobHeader-Größe: $headerSize Byte.")
            }
            var type: String? = null
            var dataSize = -1
            val headerReader = ProtoReader(input.readExactly(headerSize))
            while (headerReader.hasRemaining()) {
                val tag = headerReader.readTag()
                when (tag.fieldNumber) {
                    1 -> type = headerReader.readString(tag)
                    3 -> dataSize = headerReader.readInt32(tag)
                    else -> headerReader.skip(tag)
                }
            }
            if (type != "OSMHeader") throw IOException("Die PBF-Datei beginnt nicht mit einem OSMHeader.")
            if (dataSize !in 1..MAX_BLOB_SIZE) throw IOException("Ungültige PBF-Blob-Größe: $dataSize Byte.")
            unpack(input.readExactly(dataSize))
        }
        return parseHeaderBlock(block)
    }

    private fun unpack(blob: ByteArray): ByteArray {
        val reader = ProtoReader(blob)
        var raw: ByteArray? = null
        var rawSize: Int? = null
        var zlib: ByteArray? = null
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                1 -> raw = reader.readBytes(tag)
                2 -> rawSize = reader.readInt32(tag)
                3 -> zlib = reader.readBytes(tag)
                else -> reader.skip(tag)
            }
        }
        raw?.let { return it }
        val compressed = zlib ?: throw IOException("Die Kompression des OSMHeader wird nicht unterstützt.")
        val expectedSize = rawSize ?: throw IOException("Dem OSMHeader fehlt raw_size.")
        return PbfDecompression.decompress(PbfCompression.ZLIB, compressed, expectedSize, MAX_BLOB_SIZE)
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
