/*
 * Reads one PBF block's blob from a file at its index entry's offset and unpacks it into plain
 * bytes. open returns a reusable source that holds the channel, while read(path, entry) opens and
 * closes one per call. The internal read fills a buffer by positional reads, then unpackBlob
 * decodes the blob's protobuf fields and either returns raw bytes or hands zlib data to
 * PbfDecompression.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path

object PbfDataBlockReader {
    /**
     * Upper bound of 32 MiB, applied to both the stored blob size and its unpacked size.
     */
    private const val MAX_UNPACKED_SIZE = 32 * 1024 * 1024

    fun open(path: Path): PbfDataBlockSource =
        PbfDataBlockSource(path)

    fun read(path: Path, entry: PbfBlockIndexEntry): ByteArray =
        open(path).use { source -> source.read(entry) }

    internal fun read(channel: FileChannel, entry: PbfBlockIndexEntry): ByteArray {
        require(entry.blobSize in 1..MAX_UNPACKED_SIZE) { "Ungültige PBF-Blob-Größe." }
        val compressed = ByteArray(entry.blobSize)
        // Skip the 4-byte header length prefix and the blob header itself.
        val dataOffset = entry.fileOffset + Int.SIZE_BYTES + entry.blobHeaderSize
        val buffer = ByteBuffer.wrap(compressed)
        var position = dataOffset
        // Positional reads leave the channel's own position untouched, so the loop advances
        // position itself until the buffer is full.
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position)
            if (read < 0) throw IOException("Die PBF-Datei endet innerhalb von Block ${entry.sequence}.")
            position += read
        }
        return unpackBlob(compressed = compressed, entry = entry)
    }

    /**
     * Fields 1, 2 and 3 are the blob's raw bytes, raw size and zlib data; a repeated field keeps
     * its last value, and raw takes precedence over zlib.
     */
    internal fun unpackBlob(compressed: ByteArray, entry: PbfBlockIndexEntry): ByteArray {
        val reader = ProtoReader(compressed)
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

        val rawData = raw
        if (rawData != null) {
            if (entry.compression == PbfCompression.RAW && rawData.size <= MAX_UNPACKED_SIZE) {
                return rawData
            }
            throw IOException("RAW-Daten in PBF-Block ${entry.sequence} sind inkonsistent.")
        }

        val zlibData = zlib
        if (zlibData != null) {
            val expectedSize = rawSize
            // The declared raw size is required because it is passed on as expectedSize.
            if (entry.compression == PbfCompression.ZLIB && expectedSize != null && expectedSize in 0..MAX_UNPACKED_SIZE) {
                return PbfDecompression.decompress(
                    compression = PbfCompression.ZLIB,
                    compressed = zlibData,
                    expectedSize = expectedSize,
                    maximumSize = MAX_UNPACKED_SIZE,
                )
            }
            throw IOException("ZLIB-Daten in PBF-Block ${entry.sequence} sind inkonsistent.")
        }

        throw IOException("Kompression ${entry.compression} wird beim Dekodieren noch nicht unterstützt.")
    }
}
